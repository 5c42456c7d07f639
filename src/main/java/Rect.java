/**
 * Mutable rectangle of position and size; the no-argument constructor leaves all four fields zero.
 */
public class Rect
{
    int x;
    int y;
    int width;
    int height;
    
    public Rect() {}
    
    public Rect(int left, int top, int pWidth, int pHeight)
    {
        x = left;
        y = top;
        width = pWidth;
        height = pHeight;
    }
}

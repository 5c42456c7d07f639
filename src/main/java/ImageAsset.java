import javax.microedition.lcdui.Image;

/**
 * An image a TileMap draws from. image is null until loaded and again after TileMap.release();
 * users load it on demand from path.
 */
public class ImageAsset {
    /**
     * Test it for null before drawing, since TileMap.release() clears it while path stays.
     */
    Image image;
    String path;
}

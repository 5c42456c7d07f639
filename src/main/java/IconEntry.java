/*
 * Plain holder pairing a kind code and a name with an icon image.
 */
import javax.microedition.lcdui.Image;

public final class IconEntry {
  public byte kind;
  public String name;
  public Image icon;
}

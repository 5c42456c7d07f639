/**
 * Same shape as ItemSlot, with a level, a label and a frame set.
 */
public class ShopEntry {
  int level;
  String label;
  FrameData image;
}

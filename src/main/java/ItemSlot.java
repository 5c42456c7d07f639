/**
 * Plain holder for a level, a label and a frame set, with no behaviour.
 */
public class ItemSlot {
  int level;
  String label;
  FrameData image;
}

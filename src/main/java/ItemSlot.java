/**
 * Plain holder for an id, an animation path and its loaded frames, with no behaviour.
 */
public class ItemSlot {
  int id;
  String path;
  FrameData anim;
}

/**
 * Same shape as ItemSlot, with an id, an animation path and its loaded frames.
 */
public class ShopEntry {
  int id;
  String path;
  FrameData anim;
}

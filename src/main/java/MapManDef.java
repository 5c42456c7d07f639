/**
 * One record of /option/mapman.txt (GameScreen2.loadMapManDefs): a character id, its map
 * animation path and its loaded frames.
 */
public class MapManDef {
  int id;
  String path;
  /**
   * anim holds the FrameData parsed from path.
   */
  FrameData anim;
}

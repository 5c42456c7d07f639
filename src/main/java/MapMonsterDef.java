/**
 * One record of /option/mapMonster.txt (GameScreen2.loadMonsterDefs): a monster id, its
 * animation path and its loaded frames.
 */
public class MapMonsterDef {
  int id;
  String path;
  /**
   * anim holds the FrameData parsed from path.
   */
  FrameData anim;
}

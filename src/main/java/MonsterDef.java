/**
 * One record of /option/monster.txt, read by Sprite.loadMonsters.
 */
public class MonsterDef {
  int id;
  /**
   * Fields stay null or 0 until Sprite.loadMonsters fills them.
   */
  String headPath;
  String name;
}

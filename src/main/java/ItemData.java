/**
 * One catalogue entry of /option/itemValue.txt, filled by ItemTable.loadItems. stats holds the
 * three @att values: for a weapon attack, maxHp and maxRage; for armor defense, maxHp and maxRage.
 * level is the player level needed to equip it, imageId picks /others/q{imageId}.png.
 */
public class ItemData {
  String name;
  String intro;
  int level;
  int type;
  /**
   * E.g. imageId 3 picks /others/q3.png.
   */
  int imageId;
  int id;
  int[] stats;
}

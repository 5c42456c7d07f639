/**
 * Reference to a catalogue item: an inventory or equipment slot entry, or an item dropped on the
 * map. kind is the slot class (0 weapon, 1 armor, 2 accessory; drops use other values) and index
 * is the position in ItemTable.items. x and y are the map position of a drop.
 */
public class ItemRef {
  int kind;
  int index;
  int x;
  int y;

  /**
   * x and y stay 0 until a drop's position is assigned.
   */
  ItemRef(int kind, int index) {
    this.kind = kind;
    this.index = index;
  }
}

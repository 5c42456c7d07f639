/*
 * Drives the equipment screen of the pre-gate menu by pressing keys and checks the static slot
 * vectors, ItemTable.itemList and the GameScreen2 bonus fields. Before each test, the menu is
 * brought back to the main menu, a new game is started and the menu is walked to screen state 29.
 * openEquipment fills the inventory and opens the grid (state 31). equip then opens the dialog on
 * the cell under the cursor (state 35) and confirms it. Equipping takes an item out of itemList,
 * so the next item shifts into cell 0, and repeated equip calls walk through the list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The equipment screen of the pre-gate menu: the inventory grid, the slot row, the equip, unequip
 * and level-too-low dialogs, and the bonuses they hand to GameScreen2.
 */
public class MenuEquipTest {
  @Before
  public void toEquipment() throws Exception {
    MenuGateTest.backToMainMenu();
    // The cursor and scroll fields live on the shared menu instance, so they are zeroed here for
    // every test to start at the top-left cell.
    MenuScreen.instance.equipColumn = MenuScreen.instance.equipRow = MenuScreen.instance.scrollRow = 0;
    MenuScreen.instance.dialogSelection = 0;
    MenuGateTest.newGame();
    Emulator.press(Emulator.FIRE); // normal gates
    Emulator.press(Emulator.FIRE); // gate 1, open
    assertEquals(29, MenuScreen.screenState);
  }

  static void openEquipment(int... items) throws InterruptedException {
    for (int i = 0; i < items.length; i += 2) {
      // Arguments come in pairs; the second value of each pair is the item index that itemAt reads
      // back.
      ItemTable.itemList.addElement(new ItemRef(items[i], items[i + 1]));
    }
    // DOWN then FIRE moves to the equipment entry of state 29 and opens the grid.
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    assertEquals(31, MenuScreen.screenState);
  }

  static int itemAt(int position) {
    return ((ItemRef) ItemTable.itemList.elementAt(position)).index;
  }

  /** Opens the dialog on the cell under the cursor and confirms "装备道具". */
  static void equip() throws InterruptedException {
    Emulator.press(Emulator.FIRE);
    assertEquals(35, MenuScreen.screenState);
    Emulator.press(Emulator.FIRE);
  }

  @Test
  public void gridShowsTheInventoryWithIconsAndDescriptions() throws Exception {
    // Items 0, 7 and 14 fill cells 0 to 2 of the first row.
    openEquipment(0, 0, 1, 7, 2, 14);
    Emulator.press(Emulator.RIGHT);
    assertEquals(1, MenuScreen.instance.equipColumn);
    Emulator.waitFor("the description of 布衣", () -> String.valueOf(MenuScreen.instance.descriptionText).contains("布衣"));
    assertTrue(MenuScreen.instance.descriptionText.contains("防御:/5"));
    assertNotNull(ItemTable.itemIcons[14]);
    Emulator.press(Emulator.LEFT);
    Emulator.press(Emulator.LEFT);
    // Going left from column 1 reaches 0 and then wraps to 5.
    assertEquals(5, MenuScreen.instance.equipColumn); // wraps over six columns
    // Column 5 is empty, since only three items were added.
    Emulator.press(Emulator.FIRE); // an empty cell opens nothing
    assertEquals(31, MenuScreen.screenState);
    Emulator.press(Emulator.DOWN);
    assertEquals(1, MenuScreen.instance.equipRow);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(29, MenuScreen.screenState);
  }

  @Test
  public void equippingSetsTheSlotsAndTheHeroBonuses() throws Exception {
    openEquipment(0, 0, 1, 7, 2, 14);
    equip(); // 朴刀 10,0,0
    assertEquals(31, MenuScreen.screenState);
    assertEquals(0, ((ItemRef) MenuScreen.weaponSlots.elementAt(0)).index);
    // Equipping takes the item out of the list: three items become two.
    assertEquals(2, ItemTable.itemList.size());
    assertEquals(10, GameScreen2.attackUpgrade);
    equip(); // 布衣 5,10,0
    assertEquals(7, ((ItemRef) MenuScreen.armorSlots.elementAt(0)).index);
    assertEquals(5, GameScreen2.defenseUpgrade);
    assertEquals(10, GameScreen2.hpUpgrade);
    equip(); // 护身符 0,10,5
    assertEquals(14, ((ItemRef) MenuScreen.itemSlots.elementAt(0)).index);
    assertEquals(10, GameScreen2.hpUpgrade);
    assertEquals(5, GameScreen2.rageUpgrade);
    assertEquals(0, ItemTable.itemList.size());
    // A second weapon swaps with the first, which goes back to the grid.
    ItemTable.itemList.addElement(new ItemRef(0, 19));
    Hero.level = 3;
    equip(); // 破阵枪 40,10,10
    assertEquals(19, ((ItemRef) MenuScreen.weaponSlots.elementAt(0)).index);
    assertEquals(0, itemAt(0));
    assertEquals(40, GameScreen2.attackUpgrade);
    // characterIndex follows the index of the equipped weapon, 19.
    assertEquals(19, GameScreen2.characterIndex);
    // "返回" in the dialog leaves everything as it was.
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    assertEquals(31, MenuScreen.screenState);
    assertEquals(1, ItemTable.itemList.size());
  }

  @Test
  public void itemAboveThePlayerLevelIsRefused() throws Exception {
    // Item 1 is added while Hero.level is 1.
    openEquipment(0, 1); // 花枪 needs level 2
    assertEquals(1, Hero.level);
    equip();
    assertEquals(45, MenuScreen.screenState); // 等级不足
    // The notice closes on its own and the screen goes back to the grid.
    Emulator.waitFor("the notice to close", () -> MenuScreen.screenState == 31);
    assertEquals(0, MenuScreen.weaponSlots.size());
    Hero.level = 2;
    equip();
    assertEquals(1, MenuScreen.weaponSlots.size());
    assertEquals(20, GameScreen2.attackUpgrade);
  }

  @Test
  public void slotRowUnequipsBackToTheGrid() throws Exception {
    openEquipment(1, 7);
    equip();
    // UP from grid row 0 moves to the slot row, state 34, with the cursor on the weapon slot.
    Emulator.press(Emulator.UP);
    assertEquals(34, MenuScreen.screenState);
    assertEquals(0, MenuScreen.instance.equipColumn);
    Emulator.press(Emulator.FIRE); // the weapon slot is empty: no dialog
    assertEquals(34, MenuScreen.screenState);
    // Column 1 is the armour slot, which holds the item just equipped.
    Emulator.press(Emulator.RIGHT);
    Emulator.waitFor("the description of 布衣", () -> String.valueOf(MenuScreen.instance.descriptionText).contains("布衣"));
    Emulator.press(Emulator.FIRE);
    assertEquals(36, MenuScreen.screenState); // 卸下道具
    Emulator.press(Emulator.FIRE);
    assertEquals(34, MenuScreen.screenState);
    assertEquals(0, MenuScreen.armorSlots.size());
    // The unequipped item goes back to grid position 0.
    assertEquals(7, itemAt(0));
    Emulator.press(Emulator.DOWN);
    assertEquals(31, MenuScreen.screenState);
  }

  @Test
  public void gridScrollsToTheLastPartRow() throws Exception {
    // 50 values make 25 pairs, whose indices cycle 0 to 6 (i / 2 % 7).
    int[] items = new int[50];
    for (int i = 0; i < items.length; i += 2) {
      items[i + 1] = i / 2 % 7;
    }
    openEquipment(items); // 25 items: four full rows and one more item
    // The fourth DOWN leaves equipRow at 3 and scrolls by one instead. The cursor is then on grid
    // row 4, column 0, which is position 24: the 25th item.
    for (int i = 0; i < 4; i++) {
      Emulator.press(Emulator.DOWN);
    }
    assertEquals(3, MenuScreen.instance.equipRow);
    assertEquals(1, MenuScreen.instance.scrollRow);
    Emulator.press(Emulator.FIRE);
    assertEquals("item 25 can be chosen", 35, MenuScreen.screenState);
    Emulator.press(Emulator.SOFT_RIGHT);
    // DOWN on the last row wraps to row 0 and resets the scroll.
    Emulator.press(Emulator.DOWN); // the last row reached: back to the top
    assertEquals(0, MenuScreen.instance.equipRow);
    assertEquals(0, MenuScreen.instance.scrollRow);
  }
}

/*
 * Covers the main menu's Continue and Exit entries. One Continue test deletes the store named by
 * GameScreen.gameName to get the no-save page; the other writes a full state with syncState,
 * zeroes every field it wrote, and then expects Continue to load each value back and open the mode
 * choice. Exit stops the game thread, so its zz prefix makes it run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Continue with and without a save (the record store named by @gamename, written by
 * GameSaveStore.syncState), and Exit, which ends the MIDlet and so runs last (tests run by name).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSaveTest {
  @Before
  public void toMainMenu() throws Exception {
    MenuGateTest.backToMainMenu();
  }

  /**
   * The first element is cast to ItemRef; an empty vector makes elementAt throw.
   */
  static ItemRef slot(java.util.Vector<?> slots) {
    return (ItemRef) slots.elementAt(0);
  }

  @Test
  public void continueWithoutASaveSaysSoAndReturns() throws Exception {
    // The store is deleted only if present, because earlier tests may or may not have saved.
    try {
      RecordStore.deleteRecordStore(GameScreen.gameName);
    } catch (RecordStoreNotFoundException absent) {
      // no save yet
    }
    MenuGateTest.choose(1);
    assertEquals(44, MenuScreen.screenState); // 无存档
    MenuGateTest.draw();
    Emulator.press(Emulator.FIRE);
    // Fire leaves the no-save page open; only left soft closes it.
    assertEquals(44, MenuScreen.screenState);
    Emulator.press(Emulator.SOFT_LEFT);
    assertEquals(-1, MenuScreen.screenState);
  }

  @Test
  public void continueReadsBackWhatSyncStateWrote() throws Exception {
    Hero.exp = 1234;
    Hero.level = 3;
    MenuScreen.smsSentCount = 2;
    MenuScreen.unlockFlags[2] = 1;
    MenuScreen.unlockFlags[11] = 1;
    MenuScreen.levelUnlocked[1] = 3;
    GameScreen2.unlocked[4] = 1;
    ItemTable.itemList.removeAllElements();
    ItemTable.itemList.addElement(new ItemRef(0, 2));
    ItemTable.itemList.addElement(new ItemRef(2, 15));
    MenuScreen.weaponSlots.removeAllElements();
    MenuScreen.weaponSlots.addElement(new ItemRef(0, 19));
    MenuScreen.armorSlots.removeAllElements();
    MenuScreen.armorSlots.addElement(new ItemRef(1, 9));
    MenuScreen.itemSlots.removeAllElements();
    MenuScreen.instance.saveStore.syncState(true);

    // Everything written above is now cleared, so the asserts after Continue can pass only if the
    // values come from the record.
    Hero.exp = 0;
    Hero.level = 1;
    MenuScreen.smsSentCount = 0;
    MenuScreen.unlockFlags[2] = MenuScreen.unlockFlags[11] = MenuScreen.levelUnlocked[1] = 0;
    GameScreen2.unlocked[4] = 0;
    ItemTable.itemList.removeAllElements();
    MenuScreen.weaponSlots.removeAllElements();
    MenuScreen.armorSlots.removeAllElements();
    // The bonuses are zeroed too, so the values checked at the end must be worked out again from
    // the restored equipment slots.
    GameScreen2.attackUpgrade = GameScreen2.defenseUpgrade = GameScreen2.hpUpgrade = 0;

    MenuGateTest.choose(1);
    assertEquals(20, MenuScreen.screenState);
    assertEquals(1234, Hero.exp);
    assertEquals(3, Hero.level);
    assertEquals(2, MenuScreen.smsSentCount);
    assertEquals(1, MenuScreen.unlockFlags[2]);
    assertEquals(1, MenuScreen.unlockFlags[11]);
    assertEquals(0, MenuScreen.unlockFlags[3]);
    assertEquals(3, MenuScreen.levelUnlocked[1]);
    assertEquals(1, GameScreen2.unlocked[4]);
    assertEquals(2, ItemTable.itemList.size());
    assertEquals(15, ((ItemRef) ItemTable.itemList.elementAt(1)).index);
    assertEquals(2, ((ItemRef) ItemTable.itemList.elementAt(1)).kind);
    assertEquals(19, slot(MenuScreen.weaponSlots).index);
    assertEquals(9, slot(MenuScreen.armorSlots).index);
    assertEquals(0, MenuScreen.itemSlots.size());
    // The restored equipment hands its bonuses to the hero again (破阵枪 40,10,10; 锁子甲 15,30,0).
    assertEquals(40, GameScreen2.attackUpgrade);
    assertEquals(15, GameScreen2.defenseUpgrade);
    assertEquals(30, GameScreen2.hpUpgrade);
  }

  @Test
  public void zzExitEndsTheMidlet() throws Exception {
    // Entry 6 clears mainLoop at once; the two-second join then shows that the game thread
    // actually ends.
    MenuGateTest.choose(6);
    assertFalse(GameMIDlet.screen.mainLoop);
    GameMIDlet.screen.gameThread.join(2000);
    assertFalse(GameMIDlet.screen.gameThread.isAlive());
  }
}

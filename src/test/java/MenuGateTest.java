import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * New game, the mode choice, the two gate lists with their locks and the pre-gate menu, driven by
 * the keys a player presses (Emulator).
 */
public class MenuGateTest {
  static final int OPEN = 0x4A7A4A, LOCKED = 0x505050; // fills of l<n>.png and b<n>.png
  static final int TITLE = 0xC5A677; // colour of the list title and "n / 9"

  @Before
  public void toMainMenu() throws Exception {
    backToMainMenu();
  }

  /** Starts the game once; later tests start where the previous one left, put back to the top. */
  static void backToMainMenu() throws InterruptedException {
    // Only the first test in the JVM boots the game; the menu instance then stays.
    if (MenuScreen.instance == null) {
      Emulator.toMainMenu();
    }
    // Puts the menu at its top by setting the cursor, scroll and state directly, without replaying
    // keys.
    MenuScreen.instance.menuScroll = 0;
    MenuScreen.instance.menuCursor = 0;
    MenuScreen.screenState = -1;
  }

  /** Picks main-menu entry n from the top, as the player scrolls down to it. */
  static void choose(int entry) throws InterruptedException {
    for (int i = 0; i < entry; i++) {
      Emulator.press(Emulator.DOWN);
    }
    // The menu shows a window of entries, so the chosen entry is scroll plus cursor.
    assertEquals(entry, MenuScreen.instance.menuScroll + MenuScreen.instance.menuCursor);
    Emulator.press(Emulator.FIRE);
  }

  /** Draws the menu off screen, as the canvas would, and returns the picture. */
  static Image draw() {
    Image image = Image.createImage(240, 320);
    MenuScreen.instance.paint(image.getGraphics());
    return image;
  }

  static int gatePicture() {
    int[] rgb = new int[1];
    MenuScreen.instance.gateImage.getRGB(rgb, 0, 1, 10, 10, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  /** Whether the list's title and "n / 9" are drawn (pixels of their colour above the picture). */
  static boolean drawsTitle() {
    Image image = Image.createImage(240, 320);
    MenuScreen.instance.paintPanel(image.getGraphics());
    // The top 160 rows of a 240-wide image: 38400 pixels scanned for the title colour.
    int[] rgb = new int[240 * 160];
    image.getRGB(rgb, 0, 240, 0, 0, 240, 160);
    for (int c : rgb) {
      if ((c & 0xFFFFFF) == TITLE) return true;
    }
    return false;
  }

  /** New game, with gate 1 chosen last. */
  static void newGame() throws Exception {
    // Resets the gate the list opens on, so it starts at index 0.
    MenuScreen.gateIndex = 0;
    choose(0);
    assertEquals(20, MenuScreen.screenState);
  }

  @Test
  public void newGameResetsProgressAndOpensTheModeChoice() throws Exception {
    // Progress is set away from its defaults so the reset by newGame shows in every field.
    Hero.exp = 900;
    Hero.level = 4;
    MenuScreen.unlockFlags[5] = 1;
    MenuScreen.levelUnlocked[2] = 3;
    ItemTable.itemList.addElement(new ItemRef(0, 3));
    MenuScreen.weaponSlots.addElement(new ItemRef(0, 0));
    GameScreen2.attackUpgrade = 10;
    newGame();
    // A sum of two values that are never negative: it is 0 only if both the slot list and the
    // bonus are cleared.
    assertEquals("the old gear is off", 0, MenuScreen.weaponSlots.size() + GameScreen2.attackUpgrade);
    assertEquals(0, Hero.exp);
    assertEquals(1, Hero.level);
    assertEquals(0, MenuScreen.unlockFlags[5]);
    // Slots 0 and 9 come back open: the first normal gate and the first death gate, which is 9 +
    // index.
    assertEquals(1, MenuScreen.unlockFlags[0]);
    assertEquals(1, MenuScreen.unlockFlags[9]);
    assertEquals(0, MenuScreen.levelUnlocked[2]);
    assertEquals(0, ItemTable.itemList.size());
    // The mode choice: normal gates (0) or death mode (1); right soft goes back to the menu.
    Emulator.press(Emulator.DOWN);
    assertEquals(1, MenuScreen.instance.menuCursor);
    Emulator.press(Emulator.UP);
    assertEquals(0, MenuScreen.instance.menuCursor);
    // Painting the mode choice must not throw; its picture is not checked.
    draw();
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(-1, MenuScreen.screenState);
  }

  @Test
  public void normalGateListLocksAndDescribesItsGates() throws Exception {
    newGame();
    Emulator.press(Emulator.FIRE);
    assertEquals(21, MenuScreen.screenState);
    assertEquals(OPEN, gatePicture());
    assertTrue(String.join("", lines()).startsWith("东京相国寺外"));
    assertTrue(drawsTitle());
    Emulator.hold(Emulator.DOWN, 200); // the description scrolls while up/down is held
    int scroll = MenuScreen.instance.descriptionScroll;
    // A negative scroll means the text has moved up.
    assertTrue("scrolled " + scroll, scroll < 0);
    Thread.sleep(100);
    // Unchanged 100 ms after the release, since scrolling runs only while the key is held.
    assertEquals(scroll, MenuScreen.instance.descriptionScroll);
    Emulator.press(Emulator.RIGHT);
    // Changing the gate puts the description back at its top.
    assertEquals(0, MenuScreen.instance.descriptionScroll);
    assertEquals(1, MenuScreen.gateIndex);
    assertEquals(LOCKED, gatePicture());
    assertEquals(MenuScreen.gates[1].description, String.join("", lines()));
    Emulator.press(Emulator.FIRE);
    assertEquals(38, MenuScreen.screenState); // 尚未开通此关卡
    Emulator.waitFor("the popup to close", () -> MenuScreen.screenState == 21);
    MenuScreen.unlockFlags[1] = 1; // as clearing the first gate does
    Emulator.press(Emulator.FIRE);
    assertEquals(29, MenuScreen.screenState);
    assertFalse(MenuScreen.instance.deathMode);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(21, MenuScreen.screenState);
    assertEquals(OPEN, gatePicture());
    Emulator.press(Emulator.LEFT);
    Emulator.press(Emulator.LEFT);
    // From gate 1, two lefts give gate 0, then a wrap to the last of nine, 8.
    assertEquals(8, MenuScreen.gateIndex); // wraps
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(20, MenuScreen.screenState);
  }

  @Test
  public void deathGateListLocksByItsOwnSlots() throws Exception {
    newGame();
    MenuScreen.unlockFlags[1] = 1; // normal gate index 1 open, its death gate (slot 10) still locked
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    assertEquals(28, MenuScreen.screenState);
    assertEquals(OPEN, gatePicture());
    Emulator.press(Emulator.RIGHT);
    assertEquals(LOCKED, gatePicture());
    Emulator.press(Emulator.FIRE);
    assertEquals(37, MenuScreen.screenState);
    assertTrue("the popup keeps the title", drawsTitle());
    Emulator.waitFor("the popup to close", () -> MenuScreen.screenState == 28);
    Emulator.press(Emulator.LEFT);
    Emulator.press(Emulator.FIRE);
    assertEquals(29, MenuScreen.screenState);
    assertTrue(MenuScreen.instance.deathMode);
    // Back to the death list, by right soft as by the entry "back".
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(28, MenuScreen.screenState);
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.FIRE);
    assertEquals(28, MenuScreen.screenState);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(20, MenuScreen.screenState);
  }

  @Test
  public void preGateStartAsksForPayment() throws Exception {
    newGame();
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.FIRE);
    assertEquals(29, MenuScreen.screenState);
    assertEquals(0, MenuScreen.instance.menuCursor);
    draw();
    // Start on the pre-gate menu opens the payment prompt.
    Emulator.press(Emulator.FIRE);
    assertEquals(46, MenuScreen.screenState);
    assertTrue(String.join("", lines()).contains("资费6元,需发送3条"));
    // The prompt's animation runs through its three clips (LinC with cz, bossrzs, bosshsn).
    Emulator.waitFor("the second clip", () -> MenuScreen.instance.bossPhase == 1);
    Emulator.waitFor("the third clip", () -> MenuScreen.instance.bossPhase == 2);
    // Back at phase 0 after phases 1 and 2: the clips loop.
    Emulator.waitFor("the first clip again", () -> MenuScreen.instance.bossPhase == 0);
    assertEquals(46, MenuScreen.screenState);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(29, MenuScreen.screenState);
  }

  static String[] lines() {
    return lines(MenuScreen.textLines);
  }

  static String[] lines(java.util.Vector<?> textLines) {
    String[] lines = new String[textLines.size()];
    // copyInto keeps the Vector's order. It throws ArrayStoreException if an element is not a
    // String.
    textLines.copyInto(lines);
    return lines;
  }
}

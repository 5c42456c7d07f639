/*
 * Drives the main menu by simulated key presses after the game was started with a more-games
 * address and music switched on at the opening prompt. The emulator and MenuScreen.instance
 * persist from one test to the next, so setup starts the game only the first time and otherwise
 * just puts the menu back at its top entry. Every test clears the shared sound log first, so each
 * one checks only the MusicPlayer calls it caused itself. The test that picks more games stops the
 * game thread, so its name makes it run last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu with a more-games URL in tt (eight entries) and music switched on at the prompt:
 * scrolling, gallery, volume and music, help and about; more games ends the MIDlet, so it runs
 * last (tests run by name).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuMainTest {
  static final String URL = "http://example.com/more";
  /** What the menus asked of MusicPlayer, in order. */
  static final Vector<String> sound = Emulator.sound;
  /**
   * The prompt's calls are kept here because setup clears sound before every test, including the
   * first one.
   */
  static String promptSound;

  @Before
  public void toMainMenu() throws Exception {
    // A non-null instance means an earlier test or class already started the game, and starting it
    // again would repeat the music prompt.
    if (MenuScreen.instance == null) {
      Emulator.start();
      // Both are set before toMainMenu, so they are in place when the main menu appears;
      // menuScrollsOverItsEightEntries relies on the eight entries this gives.
      GameScreen.hasUrl = true; // as readRes sets them from a non-empty @url
      GameScreen.MoreGamesUrl = URL;
      // Recording starts before the prompt is answered, so the play and volume calls made by the
      // "yes" choice land in sound.
      Emulator.recordSound();
      Emulator.toMainMenu(Emulator.SOFT_LEFT); // 是
      promptSound = sound.toString();
    }
    MenuGateTest.backToMainMenu();
    sound.clear();
  }

  @Test
  public void musicPromptYesPlaysTheMenuTrack() {
    assertTrue(MenuScreen.instance.musicOn);
    assertEquals("[play1, volume50]", promptSound);
  }

  @Test
  public void menuScrollsOverItsEightEntries() throws Exception {
    assertEquals(8, MenuScreen.instance.menuItemCount);
    for (int i = 1; i <= 7; i++) {
      Emulator.press(Emulator.DOWN);
      assertEquals(i, MenuScreen.instance.menuScroll + MenuScreen.instance.menuCursor);
      MenuGateTest.draw();
    }
    // After seven downs the index is 7, split as scroll 4 and cursor 3.
    assertEquals(4, MenuScreen.instance.menuScroll);
    Emulator.press(Emulator.DOWN);
    // Pressing down on the last entry wraps to entry 0, and up from 0 wraps back to 7.
    assertEquals(0, MenuScreen.instance.menuScroll + MenuScreen.instance.menuCursor);
    Emulator.press(Emulator.UP);
    assertEquals(7, MenuScreen.instance.menuScroll + MenuScreen.instance.menuCursor);
    Emulator.press(Emulator.UP);
    assertEquals(6, MenuScreen.instance.menuScroll + MenuScreen.instance.menuCursor);
  }

  @Test
  public void galleryBrowsesTheNinePicturesWithRatings() throws Exception {
    // Picture 8 must show no rating because its entry is 0, while entry 1 being non-zero makes
    // picture 1 show one.
    MenuScreen.levelUnlocked[8] = 0;
    MenuScreen.levelUnlocked[1] = 2;
    MenuGateTest.choose(2);
    assertEquals(22, MenuScreen.screenState);
    assertFalse(drawsRating(MenuGateTest.draw()));
    Emulator.press(Emulator.RIGHT);
    assertEquals(1, MenuScreen.instance.galleryIndex);
    assertTrue(drawsRating(MenuGateTest.draw()));
    Emulator.press(Emulator.LEFT);
    Emulator.press(Emulator.LEFT);
    // From picture 1, the first left goes to 0 and the second wraps to 8.
    assertEquals(8, MenuScreen.instance.galleryIndex);
    assertFalse(drawsRating(MenuGateTest.draw())); // 未开启
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(-1, MenuScreen.screenState);
    // Leaving the gallery also resets its index, so the next visit starts at picture 0.
    assertEquals(0, MenuScreen.instance.galleryIndex);
  }

  /** Whether a row of zz1.png (the rating) is drawn below the picture. */
  static boolean drawsRating(Image image) {
    int[] rgb = new int[1];
    // This sum follows the gallery layout's vertical offsets, so it changes with the font height;
    // the pixel is read two rows into the strip.
    int y = 100 + GameScreen.fontHeight + 100 + 35 - 12; // top of the rating strip
    image.getRGB(rgb, 0, 1, 74, y + 2, 1, 1);
    return (rgb[0] & 0xFFFFFF) == 0xD0B040;
  }

  @Test
  public void volumeSliderAppliesThroughMainController() throws Exception {
    MenuGateTest.choose(3);
    assertEquals(23, MenuScreen.screenState);
    assertEquals(50, MenuScreen.instance.volume);
    // The exact rise depends on how many frames run during the hold, so the test only checks a
    // range that is capped at 100.
    Emulator.hold(Emulator.RIGHT, 400);
    int volume = MenuScreen.instance.volume;
    assertTrue("volume " + volume, volume > 50 && volume <= 100);
    Thread.sleep(200);
    assertEquals("stops when the key is released", volume, MenuScreen.instance.volume);
    MenuGateTest.draw();
    Emulator.press(Emulator.FIRE);
    assertEquals(-1, MenuScreen.screenState);
    // Confirming restarts track 1 at the new level, so the log must end with the play followed by
    // that volume.
    assertTrue(sound.toString(), sound.toString().endsWith("play1, volume" + volume + "]"));
    // Down to 0: the music stops and the player is dropped.
    MenuGateTest.choose(3);
    // Starting from 3 makes the 400 ms hold certain to reach the floor, and the following assert
    // shows the value stops at 0 rather than going negative.
    MenuScreen.instance.volume = 3;
    Emulator.hold(Emulator.LEFT, 400);
    assertEquals(0, MenuScreen.instance.volume);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertTrue(sound.toString().endsWith("volume0]"));
    assertNull(MusicPlayer.player);
  }

  @Test
  public void helpAndAboutShowTheirTextsWrapped() throws Exception {
    MenuGateTest.choose(4);
    assertEquals(24, MenuScreen.screenState);
    // The joined lines must equal the source text, so wrapping here keeps every character in its
    // original order.
    assertEquals(GameScreen.helpText, String.join("", MenuGateTest.lines()));
    assertTrue(MenuScreen.textLines.size() > 1);
    MenuGateTest.draw();
    Emulator.press(Emulator.FIRE);
    assertEquals(-1, MenuScreen.screenState);
    MenuGateTest.choose(5);
    assertEquals(27, MenuScreen.screenState);
    assertEquals(GameScreen.aboutText, String.join("", MenuGateTest.lines()));
    MenuGateTest.draw();
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(-1, MenuScreen.screenState);
  }

  @Test
  public void wrapTextFillsLinesUpToTheWidthAndBreaksAtAmpersand() {
    Font font = GameScreen.font;
    Vector<?> lines = SmsSender.wrapText(GameScreen.helpText, 208, font); // as the help page
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.elementAt(i).toString();
      assertTrue(line, font.stringWidth(line) <= 208);
      if (i + 1 < lines.size()) {
        String next = lines.elementAt(i + 1).toString();
        // Each line must be full: adding the first character of the next line would push it past
        // the width.
        assertTrue("line " + i + " is full", font.stringWidth(line + next.charAt(0)) > 208);
      }
    }
    // The ampersand forces a break and does not appear in either line.
    assertEquals("资费6元,需发送3条.|客服电话", String.join("|", MenuGateTest.lines(SmsSender.wrapText("资费6元,需发送3条.&客服电话", 208, font))));
    assertEquals(0, SmsSender.wrapText(null, 208, font).size());
  }

  @Test
  public void zzMoreGamesHandsTheUrlToThePlatformAndEnds() throws Exception {
    Vector<String> messages = new Vector<>();
    // The platform request for the address surfaces as a message whose text contains it; the
    // listener collects those texts.
    org.microemu.app.ui.Message.addListener((level, title, text, error) -> messages.add(text));
    MenuGateTest.choose(7);
    // Entry 7 is the last one, and picking it clears mainLoop at once; the thread's actual exit is
    // checked with a bounded join.
    assertFalse(GameMIDlet.screen.mainLoop);
    Emulator.waitFor("the platform request", () -> messages.toString().contains(URL));
    GameMIDlet.screen.gameThread.join(2000);
    assertFalse(GameMIDlet.screen.gameThread.isAlive());
  }
}

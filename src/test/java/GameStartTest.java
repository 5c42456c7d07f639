import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts the MIDlet in MicroEmulator (headless, on the system class loader, so the test sees the
 * game's statics) and walks from the splash to the main menu with the keys a player would press.
 */
public class GameStartTest {
  static void press(int keyCode) throws InterruptedException {
    GameMIDlet.screen.keyPressed(keyCode);
    GameMIDlet.screen.keyReleased(keyCode);
    Thread.sleep(100);
  }

  static void waitForMenuState(int state) throws InterruptedException {
    for (int i = 0; i < 200 && MenuScreen.screenState != state; i++) {
      Thread.sleep(50);
    }
    assertEquals(state, MenuScreen.screenState);
  }

  @Test
  public void startReachesTheMainMenu() throws Exception {
    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMIDlet"});
    for (int i = 0; i < 100 && GameMIDlet.screen == null; i++) {
      Thread.sleep(50);
    }
    assertEquals(240, GameScreen.screenWidth);
    // The splash shows the @logo image; a key ends it, then the menu asks about music.
    press(-5);
    waitForMenuState(25);
    press(-7);
    // The opening plays on its own up to the title screen, which waits for a key.
    waitForMenuState(26);
    press(-5);
    waitForMenuState(-1);
    // Without @url the menu has its seven entries, from "new game" to "exit".
    assertEquals(7, MenuScreen.getInstance(GameMIDlet.screen).menuItemCount);
    assertTrue(MenuScreen.gates.length >= 9);
  }
}

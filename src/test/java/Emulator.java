import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * The game running in a headless MicroEmulator on the system class loader, so a test sees the
 * game's statics, and the keys a player presses. Each test class runs in its own JVM (surefire
 * reuseForks=false), so it starts the game once, from the splash.
 */
public class Emulator {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  /** Starts the MIDlet once and waits until its canvas is built. */
  static GameScreen start() throws InterruptedException {
    if (GameMIDlet.screen == null) {
      org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMIDlet"});
      waitFor("the canvas", () -> GameMIDlet.screen != null);
    }
    return GameMIDlet.screen;
  }

  /** Starts the game and walks to the main menu: splash, music prompt (off), opening, title. */
  static GameScreen toMainMenu() throws InterruptedException {
    start();
    press(FIRE);
    waitFor("the music prompt", () -> MenuScreen.screenState == 25);
    press(SOFT_RIGHT);
    waitFor("the title screen", () -> MenuScreen.screenState == 26);
    press(FIRE);
    waitFor("the main menu", () -> MenuScreen.screenState == -1);
    return GameMIDlet.screen;
  }

  /** Presses and releases a device key, then lets a few frames run. */
  static void press(int keyCode) throws InterruptedException {
    GameMIDlet.screen.keyPressed(keyCode);
    GameMIDlet.screen.keyReleased(keyCode);
    Thread.sleep(120);
  }

  /** Holds a device key down for the given time. */
  static void hold(int keyCode, int millis) throws InterruptedException {
    GameMIDlet.screen.keyPressed(keyCode);
    Thread.sleep(millis);
    GameMIDlet.screen.keyReleased(keyCode);
    Thread.sleep(120);
  }

  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
    }
    assertTrue("waited for " + what, condition.getAsBoolean());
  }
}

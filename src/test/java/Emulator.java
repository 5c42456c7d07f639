import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * The game running in a headless MicroEmulator on the system class loader, so a test sees the
 * game's statics, and the keys a player presses. Each test class runs in its own JVM (surefire
 * reuseForks=false), so it starts the game once, from the splash.
 */
public class Emulator {
  /**
   * Negative key codes the canvas receives for the arrows, fire and the two soft keys.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  /** Starts the MIDlet once and waits until its canvas is built. */
  static GameScreen start() throws InterruptedException {
    // Only the first call boots the emulator; later calls return the running canvas.
    if (GameMIDlet.screen == null) {
      // The 240 x 320 screen gives the width GameStartTest expects.
      org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMIDlet"});
      waitFor("the canvas", () -> GameMIDlet.screen != null);
    }
    return GameMIDlet.screen;
  }

  /** Starts the game and walks to the main menu: splash, music prompt (off), opening, title. */
  static GameScreen toMainMenu() throws InterruptedException {
    return toMainMenu(SOFT_RIGHT);
  }

  /** The same, answering the music prompt with SOFT_LEFT (是) or SOFT_RIGHT (否). */
  static GameScreen toMainMenu(int musicAnswer) throws InterruptedException {
    start();
    press(FIRE);
    waitFor("the music prompt", () -> MenuScreen.screenState == 25);
    press(musicAnswer);
    waitFor("the title screen", () -> MenuScreen.screenState == 26);
    press(FIRE);
    waitFor("the main menu", () -> MenuScreen.screenState == -1);
    return GameMIDlet.screen;
  }

  /** Presses and releases a device key, then lets a few frames run. */
  static void press(int keyCode) throws InterruptedException {
    GameMIDlet.screen.keyPressed(keyCode);
    GameMIDlet.screen.keyReleased(keyCode);
    // 120 ms lets the game loop take the key before the next step reads game state.
    Thread.sleep(120);
  }

  /** Holds a device key down for the given time. */
  static void hold(int keyCode, int millis) throws InterruptedException {
    GameMIDlet.screen.keyPressed(keyCode);
    Thread.sleep(millis);
    GameMIDlet.screen.keyReleased(keyCode);
    Thread.sleep(120);
  }

  /** Sound calls the screens make, as "play1", "volume50", "hide2", ... */
  static final java.util.Vector<String> sound = new java.util.Vector<>();

  /** Puts a MusicPlayer in place that records its calls in sound and then does them. */
  static void recordSound() {
    // Needs the canvas, so call it only after start(). Each override records the call before
    // passing it on, so the sound still plays.
    GameMIDlet.screen.music = new MusicPlayer(GameMIDlet.screen) {
      public void playSound(byte track) {
        sound.add("play" + track);
        super.playSound(track);
      }

      public void setVolume(int level) {
        sound.add("volume" + level);
        super.setVolume(level);
      }

      public void onHide(byte code) {
        sound.add("hide" + code);
        super.onHide(code);
      }

      public void onShow(byte code) {
        sound.add("show" + code);
        super.onShow(code);
      }
    };
  }

  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    // Polls every 20 ms, at most 300 times: about 6 s before the wait fails.
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      Thread.sleep(20);
    }
    // Checks once more, so a condition met during the last sleep still passes.
    assertTrue("waited for " + what, condition.getAsBoolean());
  }
}

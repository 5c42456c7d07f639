import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * The pause menu of a gate (left soft key in play), with music switched on at the prompt and a
 * MusicPlayer that records what the game asks of it: resume, characters, stage info, volume,
 * quit, and the black page after the canvas was hidden.
 */
public class PauseMenuTest {
  /**
   * A shared log: each music call the game makes is appended here as text such as "play2" or
   * "volume" plus the level.
   */
  static final Vector<String> sound = Emulator.sound;

  @Before
  public void toMainMenuWithMusic() throws Exception {
    // The emulator and the music prompt run once per JVM; later tests reuse the running MIDlet.
    if (MenuScreen.instance == null) {
      Emulator.start();
      Emulator.recordSound();
      Emulator.toMainMenu(Emulator.SOFT_LEFT); // 是
    }
  }

  /** Enters the gate and opens the pause menu, then picks entry n (0 resume .. 4 quit). */
  static GameScreen2 choose(int gate, int entry) throws Exception {
    GameScreen2 world = GateEnterTest.enterGate(gate);
    // Cleared after entering the gate, so the assertions only see calls made from the pause menu
    // on.
    sound.clear();
    Emulator.press(Emulator.SOFT_LEFT);
    assertEquals(5, GameScreen2.screenState);
    draw();
    for (int i = 0; i < entry; i++) {
      Emulator.press(Emulator.DOWN);
    }
    // The cursor entry is scroll plus offset; it must equal the number of DOWN presses from entry
    // 0.
    assertEquals(entry, world.menuScroll + world.menuOffset);
    Emulator.press(Emulator.FIRE);
    return world;
  }

  /**
   * A track plays, as on a phone with sound: this machine has no audio line, so playSound leaves
   * MusicPlayer.player null and the game skips its music calls.
   */
  static void musicPlays() {
    // Every Player method returns null. That works for void and object results, but a method
    // returning a primitive would throw NullPointerException on unboxing.
    MusicPlayer.player = (Player) java.lang.reflect.Proxy.newProxyInstance(
        Player.class.getClassLoader(), new Class<?>[] {Player.class}, (proxy, method, args) -> null);
  }

  /** Paints the game off screen, as the canvas would, and returns the picture. */
  static Image draw() {
    Image image = Image.createImage(240, 320);
    GameScreen2.instance.paint(image.getGraphics());
    return image;
  }

  @Test
  public void resumeAndBackReturnToPlayAndHeldKeysDoNotActInTheMenu() throws Exception {
    GameScreen2 world = choose(1, 0);
    assertEquals(0, GameScreen2.screenState);
    Emulator.press(Emulator.SOFT_LEFT);
    // Full rage before the skill key is held; if rage is unchanged afterwards, the key did nothing
    // while paused.
    world.hero.rage = 100;
    Emulator.hold(Canvas.KEY_NUM1, 300); // the skill key, held while paused
    assertEquals(100, world.hero.rage);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(0, GameScreen2.screenState);
    draw();
  }

  @Test
  public void charactersSwitchToAnUnlockedHeroAndRefuseALockedOne() throws Exception {
    GameScreen2.unlocked[1] = GameScreen2.unlocked[2] = 1; // both drawn by mapman 1
    GameScreen2.unlocked[3] = 0;
    GameScreen2 world = choose(1, 1);
    assertEquals(7, GameScreen2.screenState);
    Emulator.press(Emulator.RIGHT);
    // Two RIGHT presses put the cursor on type 2, and the info lines must be that type's text.
    Emulator.press(Emulator.RIGHT);
    assertEquals(GameScreen2.manDefs[2].info, String.join("", MenuGateTest.lines(world.lines)));
    draw();
    switchTo(2);
    // Switching to type 2 releases the sprite set of mapman 0, which type 1 had used until then.
    assertNull("the old set is released", GameScreen2.mapManDefs[0].anim);
    Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.FIRE);
    // State 14 is the locked-character popup, and the hero keeps type 2.
    assertEquals(14, GameScreen2.screenState); // 人物尚未开启
    assertEquals(2, world.hero.type);
    Emulator.waitFor("the popup to close", () -> GameScreen2.screenState == 7);
    Emulator.press(Emulator.LEFT);
    Emulator.press(Emulator.LEFT);
    // Kept so the test can show that going back to type 1 loads a new set, even though both types
    // use mapman 1.
    FrameData set = world.getManSprite(world.hero);
    switchTo(1);
    assertNotSame("the set of type 2 (mapman 1) is loaded again", set, world.getManSprite(world.hero));
    Emulator.press(Emulator.LEFT); // cursor on slot 0, hero still type 1
    Emulator.press(Emulator.SOFT_RIGHT);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(0, GameScreen2.screenState);
    draw(); // the HUD shows the hero's icon
    assertNotNull(world.iconImages[1]);
  }

  /** Chooses the character under the cursor (选择武将) and waits until 变更完成 closes. */
  static void switchTo(int type) throws Exception {
    Emulator.press(Emulator.FIRE);
    assertEquals(12, GameScreen2.screenState);
    Emulator.press(Emulator.FIRE);
    assertEquals(type, GameScreen2.instance.hero.type);
    FrameData set = GameScreen2.instance.getManSprite(GameScreen2.instance.hero);
    // The set the hero now draws with must be the one held by mapManDefs[1].
    assertSame("mapman 1", GameScreen2.mapManDefs[1].anim, set);
    Emulator.waitFor("变更完成 to close", () -> GameScreen2.screenState == 7);
  }

  @Test
  public void stageInfoOfADeathGateShowsItsGateAndScrolls() throws Exception {
    choose(10, 2);
    assertEquals(8, GameScreen2.screenState);
    assertEquals(MenuScreen.gates[1].description, String.join("", MenuGateTest.lines()));
    draw();
    Emulator.hold(Emulator.DOWN, 200);
    // Holding DOWN scrolls the description up, so the offset goes below zero.
    assertTrue(GameScreen2.instance.battleUi.descriptionScroll < 0);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(5, GameScreen2.screenState);
    // Leaving stage info keeps the death gate as the current gate.
    assertEquals(10, MenuScreen.gateIndex);
  }

  @Test
  public void volumeStartsAtTheMusicLevelAndAppliesToTheGameTrack() throws Exception {
    int level = MenuScreen.instance.volume;
    GameScreen2 world = choose(1, 3);
    assertEquals(9, GameScreen2.screenState);
    assertEquals(level, world.battleUi.volume);
    Emulator.hold(Emulator.RIGHT, 300);
    int volume = world.battleUi.volume;
    assertTrue("volume " + volume, volume > level && volume <= 100);
    draw();
    Emulator.press(Emulator.FIRE);
    assertEquals(5, GameScreen2.screenState);
    // The last entries are the game track played again and then set to the chosen level; the menu
    // keeps that level too.
    assertTrue(sound.toString(), sound.toString().endsWith("play2, volume" + volume + "]"));
    assertEquals(volume, MenuScreen.instance.volume);
  }

  @Test
  public void quitReturnsToTheGateListKeepingUnlocksAndInventory() throws Exception {
    MenuScreen.unlockFlags[3] = 1;
    ItemTable.itemList.addElement(new ItemRef(0, 3));
    choose(1, 4);
    // Set once the quit page is open, so leaving the gate runs its music calls against the proxy
    // instead of skipping them.
    musicPlays();
    assertEquals(10, GameScreen2.screenState);
    draw();
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(5, GameScreen2.screenState);
    Emulator.press(Emulator.UP); // from entry 0 up to entry 4
    Emulator.press(Emulator.FIRE);
    assertEquals(10, GameScreen2.screenState);
    Emulator.press(Emulator.SOFT_LEFT);
    Emulator.waitFor("the gate list", () -> MenuScreen.screenState == 21);
    assertEquals(1, MenuScreen.unlockFlags[3]);
    assertEquals(1, ItemTable.itemList.size());
    assertTrue(sound.toString(), sound.toString().contains("play1"));
  }

  @Test
  public void hideInPlayPausesAndShowsTheBlackPageUntilRightSoft() throws Exception {
    GameScreen2 world = GateEnterTest.enterGate(1);
    musicPlays();
    sound.clear();
    // Called directly, as when the canvas goes out of view; state 27 is the black page.
    GameMIDlet.screen.hideNotify();
    assertEquals(27, GameScreen2.screenState);
    // Lets the current frame finish; after that, frameTick must stay still for 300 ms while
    // hidden.
    Thread.sleep(100);
    int tick = world.frameTick;
    Thread.sleep(300);
    assertEquals("the loop waits", tick, world.frameTick);
    GameMIDlet.screen.showNotify();
    // Showing the canvas again only logs hide and show for track 2; no play call is made.
    assertEquals("[hide2, show2]", sound.toString());
    Emulator.waitFor("frames again", () -> world.frameTick != tick);
    int[] rgb = new int[1];
    draw().getRGB(rgb, 0, 1, 5, 5, 1, 1);
    // The alpha byte is masked off; the pixel at (5, 5) must be black.
    assertEquals(0, rgb[0] & 0xFFFFFF);
    // FIRE does not leave the black page; only the right soft key resumes play.
    Emulator.press(Emulator.FIRE);
    assertEquals(27, GameScreen2.screenState);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(0, GameScreen2.screenState);
  }
}

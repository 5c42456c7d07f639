import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class GateEnterTest {
  /**
   * Starts a gate the way MenuScreen does once Start is paid for (tests begin behind the SMS
   * check): gate index, then the screen switch to GameScreen2. Waits until init has run and
   * the scene has been painted once.
   */
  static GameScreen2 enterGate(int gateIndex) throws InterruptedException {
    // The gate index is set before the switch is requested, since the switch loads that gate.
    MenuScreen.gateIndex = gateIndex;
    GameScreen.altMode = true;
    GameScreen.pendingAction = 2;
    // updateFrame resets pendingAction only after init has returned.
    Emulator.waitFor("gate " + gateIndex + " loaded", () -> GameScreen.pendingAction == -1);
    GameScreen2 world = GameScreen2.instance;
    // Gate 0's first visit opens with a dialogue (state 2).
    Emulator.waitFor("gate " + gateIndex + " in play", () -> (GameScreen2.screenState == 0 || GameScreen2.screenState == 2) && world.activeUnits.contains(world.hero));
    return world;
  }

  @BeforeClass
  public static void start() throws Exception {
    Emulator.toMainMenu();
  }

  @Test
  public void everyGateEntersItsFirstSceneAndEveryBossSceneExists() throws Exception {
    // Normal gates 0-8 (gate 0's first visit is scene 99), then death-mode gates 9-17.
    int[] first = {99, 1, 21, 31, 41, 51, 61, 71, 81, 100, 101, 102, 103, 104, 105, 106, 107, 108};
    for (int gate = 0; gate < first.length; gate++) {
      GameScreen2 world = enterGate(gate);
      assertEquals("scene of gate " + gate, first[gate], world.sceneId);
      // The loading bar ran to its end under one of the hints of /option/hintTxt.txt.
      assertEquals(100, world.loadProgress);
      assertTrue(java.util.Arrays.asList(GameScreen2.hintLines).contains(String.join("", world.wrappedLines)));
      checkPlayable(world);
    }
    // Later visits of gate 0 skip the intro scene.
    assertEquals(11, enterGate(0).sceneId);
    checkPlayable(GameScreen2.instance);
    // The boss scenes a gate change leads to (issue 7): normal 12, 2, 22..82; death mode 110..118.
    int[] boss = {12, 2, 22, 32, 42, 52, 62, 72, 82, 110, 111, 112, 113, 114, 115, 116, 117, 118};
    for (int i = 0; i < boss.length; i++) {
      TileMap map = new TileMap();
      map.load("/maps/" + boss[i] + ".map");
      assertTrue(map.cols >= 3 && map.rows >= 3);
      // A fresh GameScreen2 with its own actor list reads each boss script without entering the
      // scene.
      GameScreen2 probe = new GameScreen2(GameScreen2.app);
      probe.actors = new Vector();
      probe.loadSceneScript(boss[i]);
      boolean hasBoss = false;
      for (int a = 0; a < probe.actors.size(); a++) {
        // Faction 99 marks the boss.
        hasBoss |= ((Enemy) probe.actors.elementAt(a)).faction == 99;
      }
      assertTrue("boss in scene " + boss[i], hasBoss);
    }
  }

  @Test
  public void monsterIdsApartFromTheirPositionsStillPickTheirOwnAnimations() throws Exception {
    GameScreen2 world = enterGate(1);
    Enemy enemy = (Enemy) world.actors.elementAt(0);
    FrameData own = world.unitSprite(enemy);
    // Both definition files number their monsters from 10, in the same order.
    for (int i = 0; i < Sprite.monsterDefs.length; i++) {
      // Both tables are shifted together, so the lookup must not depend on an id equalling its
      // position.
      Sprite.monsterDefs[i].id += 10;
      GameScreen2.monsterDefs[i].id += 10;
    }
    try {
      assertSame(own, world.unitSprite(enemy));
    } finally {
      for (int i = 0; i < Sprite.monsterDefs.length; i++) {
        Sprite.monsterDefs[i].id -= 10;
        GameScreen2.monsterDefs[i].id -= 10;
      }
    }
  }

  /** A walled map, hostile enemies with known definitions, a hero free to move, a running loop. */
  static void checkPlayable(GameScreen2 world) throws InterruptedException {
    TileMap map = world.tileMap;
    for (int c = 0; c < map.cols; c++) {
      // Every border tile of layer 0, indexed [column][row], must collide so no unit can leave the
      // map.
      assertNotEquals(0, map.getCollision(map.layers[0][c][0]));
      assertNotEquals(0, map.getCollision(map.layers[0][c][map.rows - 1]));
    }
    for (int r = 0; r < map.rows; r++) {
      assertNotEquals(0, map.getCollision(map.layers[0][0][r]));
      assertNotEquals(0, map.getCollision(map.layers[0][map.cols - 1][r]));
    }
    assertTrue("hostile enemies in scene " + world.sceneId, world.spawnCount > 0);
    for (int a = 0; a < world.actors.size(); a++) {
      Enemy enemy = (Enemy) world.actors.elementAt(a);
      assertTrue(enemy.defIndex < Sprite.monsterDefs.length);
      // With the ids back at their positions, the definition at defIndex carries that same id.
      assertEquals(enemy.defIndex, GameScreen2.monsterDefs[enemy.defIndex].id);
      assertTrue("painted", world.activeUnits.contains(enemy));
    }
    // A zero move at the hero's own position must report no block, so the hero does not start
    // stuck.
    assertEquals(0, world.probeMove(0, 0, world.hero.x, world.hero.y, world.hero));
    int tick = world.frameTick;
    // A changing frameTick shows the game loop is running in the new scene.
    Emulator.waitFor("frames of play", () -> world.frameTick != tick);
  }
}

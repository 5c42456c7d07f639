import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class CombatHitTest {
  /**
   * 51 is the MIDP key code of the '3' key, which matches the character's ASCII value.
   */
  static final int KEY_3 = 51;

  @BeforeClass
  public static void start() throws Exception {
    Emulator.toMainMenu();
  }

  /** Gate 1, scene 1: the hero stands at (64,128) facing right; its first thug is put 30 px ahead. */
  static Enemy enemyInFront(GameScreen2 world) {
    for (int a = 0; a < world.actors.size(); a++) {
      Enemy enemy = (Enemy) world.actors.elementAt(a);
      if (enemy.faction == 1) {
        enemy.x = world.hero.x + 30;
        enemy.y = world.hero.y;
        return enemy;
      }
    }
    throw new AssertionError("no hostile in scene " + world.sceneId);
  }

  @Test
  public void heldFireLandsHitsAndChainsTheCombo() throws Exception {
    GameScreen2 world = GateEnterTest.enterGate(1);
    Enemy enemy = enemyInFront(world);
    Set<Integer> steps = new HashSet<>();
    GameMIDlet.screen.keyPressed(Emulator.FIRE);
    // skillId is sampled every 5 ms for 1.5 s, so short combo steps are not missed between checks.
    for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(5)) {
      steps.add(world.hero.skillId);
    }
    GameMIDlet.screen.keyReleased(Emulator.FIRE);
    assertTrue("combo steps 0, 1, 29 in turn: " + steps, steps.contains(0) && steps.contains(1) && steps.contains(29));
    // At least two hits must have landed, each worth the hero's attack.
    assertTrue("the enemy lost hp: " + enemy.hp, enemy.hp <= enemy.maxHp - 2 * world.hero.attack);
    assertTrue("combo counter in the HUD", world.hud.showCombo && world.hud.combo >= 2);
  }

  @Test
  public void knockBackStopsAtAWall() throws Exception {
    GameScreen2 world = GateEnterTest.enterGate(1);
    Enemy enemy = enemyInFront(world);
    // A rock tile at column 8, row 8 (x 128..143, y 128..143) right behind the enemy; open above.
    world.tileMap.layers[0][8][8] = 3;
    // Fire, then key 3 during the first step: the finisher that knocks the enemy 30 px back.
    GameMIDlet.screen.keyPressed(Emulator.FIRE);
    Emulator.waitFor("the first step", () -> world.hero.skillId == 0);
    GameMIDlet.screen.keyReleased(Emulator.FIRE);
    GameMIDlet.screen.keyPressed(KEY_3);
    // The largest x seen over the whole window, not the final one, is compared against the rock.
    int maxX = enemy.x;
    boolean knocked = false;
    for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(2)) {
      maxX = Math.max(maxX, enemy.x);
      // The knocked state may show only briefly, so it is OR-ed over every sample.
      knocked |= enemy.lastState == HitboxController.STATE_LOW_ATTACK;
    }
    GameMIDlet.screen.keyReleased(KEY_3);
    assertTrue("knocked back", knocked && enemy.hp < enemy.maxHp);
    // The enemy's collision box spans x-12..x+20.
    assertTrue("stopped before the rock, got to x " + maxX, maxX + 20 <= 128);
  }
}

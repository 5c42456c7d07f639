/*
 * Checks enemy behaviour in a running game: melee damage, an archer's arrow, the key 3 guard,
 * chasing around rocks, and wave respawns. Each test enters a gate through GateEnterTest.enterGate
 * and writes actor fields directly to set up the scene. It then polls the game's state with
 * Emulator.waitFor while the game loop moves the actors on its own. The game is started and
 * brought to the main menu once, before any test runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CombatEnemyTest {
  @BeforeClass
  public static void start() throws Exception {
    Emulator.toMainMenu();
  }

  @Test
  public void anEnemySwingCostsTheHeroItsAttackOnce() throws Exception {
    GameScreen2 world = GateEnterTest.enterGate(1);
    Enemy enemy = CombatHitTest.enemyInFront(world);
    Hero hero = world.hero;
    // waitFor returns as soon as the first hit lands, so the sleep below keeps the test running
    // until the swing is over.
    Emulator.waitFor("the enemy's hit", () -> hero.hp < hero.maxHp);
    // The rest of the swing still touches the hero but costs nothing more.
    Thread.sleep(700);
    // The loss must be exactly one attack value; a second charge during the 700 ms would leave hp
    // lower.
    assertEquals(hero.maxHp - enemy.attack, hero.hp);
  }

  @Test
  public void anArcherShootsTheHeroFromRange() throws Exception {
    // Gate 2, scene 21: the hero at (64,128); its archer (monster 1, range 90) 80 px to the right.
    GameScreen2 world = GateEnterTest.enterGate(2);
    Hero hero = world.hero;
    // The archer (defIndex 1) is put 80 px right of the hero and turned left, inside its 90 px
    // range. Every other hostile (faction 1) goes to (280,300), so only the arrow can hurt the
    // hero.
    for (int a = 0; a < world.actors.size(); a++) {
      Enemy enemy = (Enemy) world.actors.elementAt(a);
      if (enemy.defIndex == 1) {
        enemy.x = hero.x + 80;
        enemy.y = hero.y;
        enemy.facingLeft = true;
      } else if (enemy.faction == 1) {
        enemy.x = 280;
        enemy.y = 300;
      }
    }
    Emulator.waitFor("an arrow", () -> world.projectiles.size() > 0);
    Emulator.waitFor("the arrow's hit", () -> hero.hp < hero.maxHp);
    // The arrow's hit is asserted as a fixed 20 hp, not as the archer's attack field.
    assertEquals(hero.maxHp - 20, hero.hp);
  }

  @Test
  public void key3GuardBlocksASwing() throws Exception {
    GameScreen2 world = GateEnterTest.enterGate(1);
    Enemy enemy = CombatHitTest.enemyInFront(world);
    // Key 3 is held before the swing starts, and the test then waits out one whole swing: hitFlag
    // goes to 1, then back to 0.
    Emulator.hold(CombatHitTest.KEY_3, 100);
    Emulator.waitFor("a swing", () -> enemy.hitFlag == 1);
    Emulator.waitFor("the swing spent", () -> enemy.hitFlag == 0);
    assertEquals(world.hero.maxHp, world.hero.hp);
    assertEquals("not knocked into the hurt pose", 0, world.hero.state);
  }

  @Test
  public void aChasingFoeStepsTowardTheHeroBesideAWallItsWanderDirectionFaces() throws Exception {
    GameScreen2 world = GateEnterTest.enterGate(1);
    Enemy enemy = CombatHitTest.enemyInFront(world);
    // The foe's box spans y-8..y+3, so at y 136 it fills row 8 and one step up reaches the rocks
    // put in row 7 (layers[0][col][7]) above its way to the hero; its wander direction points up at them.
    enemy.x = world.hero.x + 50;
    enemy.y = 136;
    // Columns 3 to 10 of row 7 get tile 3, a line of rocks over the foe's path toward the hero.
    for (int col = 3; col <= 10; col++) world.tileMap.layers[0][col][7] = 3;
    enemy.direction = 0;
    int start = enemy.x;
    // A 10 px drop in x shows the foe moved left toward the hero instead of stalling against the
    // rocks.
    Emulator.waitFor("a step toward the hero", () -> enemy.x <= start - 10);
  }

  @Test
  public void killedWavesRespawnUntilTheGateOpens() throws Exception {
    GameScreen2 world = GateEnterTest.enterGate(1);
    assertFalse("zones locked while the waves last", world.zonesOpen);
    // Each wave is killed by zeroing hp and forcing state 4 on every hostile. wavesLeft must then
    // fall to 1 after wave 1 and to 0 after wave 2.
    for (int wave = 1; wave <= 2; wave++) {
      for (int a = 0; a < world.actors.size(); a++) {
        Enemy enemy = (Enemy) world.actors.elementAt(a);
        if (enemy.faction == 1) {
          enemy.hp = 0;
          enemy.setState(4);
        }
      }
      // wave 1 gives stage 1, wave 2 gives stage 0.
      int stage = 2 - wave;
      Emulator.waitFor("wave " + wave + " respawned", () -> world.wavesLeft == stage);
      for (int a = 0; a < world.actors.size(); a++) {
        Enemy enemy = (Enemy) world.actors.elementAt(a);
        if (enemy.faction == 1) {
          assertEquals(enemy.maxHp, enemy.hp);
          boolean atSpawn = false;
          for (int z = 0; z < world.monsterSpawns.size(); z++) {
            SpawnPoint point = (SpawnPoint) world.monsterSpawns.elementAt(z);
            // An enemy counts as respawned if it lies within 40 px on both axes of any spawn
            // point.
            atSpawn |= Math.abs(enemy.x - point.x) <= 40 && Math.abs(enemy.y - point.y) <= 40;
          }
          assertTrue("respawned at a spawn point", atSpawn);
        }
      }
      // zonesOpen must be false after wave 1 and true after wave 2.
      assertEquals("gate open after the last wave", wave == 2, world.zonesOpen);
    }
  }
}

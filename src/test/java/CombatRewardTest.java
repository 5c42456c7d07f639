/*
 * Checks what combat pays out: experience and a level-up from a kill, and the rage and hp pickups.
 * The tests write Hero's static level and exp and the hero's own fields directly, then wait for
 * the game loop to react. drop places a pickup under the hero and waits for it to be taken.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class CombatRewardTest {
  @BeforeClass
  public static void start() throws Exception {
    Emulator.toMainMenu();
  }

  @Test
  public void aKillAddsExperienceAndLevelsUpAtTheThreshold() throws Exception {
    // Hero.level is static, so it is set to 1 here so that the kill leads to level 2.
    Hero.level = 1;
    GameScreen2 world = GateEnterTest.enterGate(1);
    Hero hero = world.hero;
    Enemy enemy = CombatHitTest.enemyInFront(world);
    // With hp equal to one hero attack, a single blow fells the enemy.
    enemy.hp = hero.attack;
    // exp is set to the threshold minus the reward, so this one kill reaches the threshold
    // exactly.
    Hero.exp = hero.expToLevel - enemy.reward;
    // hp and rage are lowered first so that the level-up refill can be seen.
    hero.hp = 40;
    hero.rage = 0;
    // One blow that fells it: the enemy then has to die on its own.
    GameMIDlet.screen.keyPressed(Emulator.FIRE);
    Emulator.waitFor("the blow", () -> enemy.hp <= 0);
    GameMIDlet.screen.keyReleased(Emulator.FIRE);
    Emulator.waitFor("level 2", () -> Hero.level == 2);
    assertEquals("hp refilled", hero.maxHp, hero.hp);
    assertEquals("rage refilled", hero.maxRage, hero.rage);
    // The leftover exp is below one reward, and the threshold for the next level is above 100.
    assertTrue("experience starts over toward the next level", Hero.exp < enemy.reward && hero.expToLevel > 100);
    assertTrue(Arrays.asList(world.messageLog).contains("\u7b49\u7ea7\u63d0\u5347"));
  }

  @Test
  public void dropsRefillRageAndHp() throws Exception {
    GameScreen2 world = GateEnterTest.enterGate(1);
    Hero hero = world.hero;
    hero.rage = 0;
    hero.hp = 50;
    drop(world, 21);
    // Rage goes from 0 to a fifth of maxRage; for example, maxRage 100 gives 20.
    assertEquals("item 21 gives rage", hero.maxRage / 5, hero.rage);
    assertEquals(50, hero.hp);
    assertTrue(Arrays.asList(world.messageLog).contains("\u589e\u52a0\u6012\u6c1420%"));
    drop(world, 22);
    // hp rises by a fifth of maxHp from 50, and rage keeps the value from the first pickup.
    assertEquals("item 22 gives hp", 50 + hero.maxHp / 5, hero.hp);
    assertEquals(hero.maxRage / 5, hero.rage);
  }

  /** Lays item 21 or 22 where a broken jar leaves it, under the hero, and waits for the pickup. */
  static void drop(GameScreen2 world, int index) throws InterruptedException {
    // Item 21 becomes ItemRef(3, 21) and item 22 becomes ItemRef(4, 22).
    ItemRef item = new ItemRef(index - 18, index);
    item.x = world.hero.x;
    item.y = world.hero.y;
    world.drops.addElement(item);
    Emulator.waitFor("item " + index + " picked up", () -> world.drops.isEmpty());
  }
}

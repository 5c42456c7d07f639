/*
 * Checks that key 1 casts the skill only with at least 50 rage. At 40 rage the press is refused
 * and the low-rage message is logged. At 60 rage the hero enters state 15 and 50 rage is taken,
 * leaving 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class CombatSkillTest {
  static final int KEY_1 = 49;
  static final String LOW_RAGE = "\u6012\u6c14\u4e0d\u8db3";

  @BeforeClass
  public static void start() throws Exception {
    Emulator.toMainMenu();
  }

  @Test
  public void key1CastsTheSkillForFiftyRage() throws Exception {
    GameScreen2 world = GateEnterTest.enterGate(1);
    Hero hero = world.hero;
    hero.rage = 40;
    Emulator.hold(KEY_1, 100);
    assertNotEquals("no skill below 50 rage", 15, hero.state);
    assertTrue(Arrays.asList(world.messageLog).contains(LOW_RAGE));
    // The pause gives the refusal message time to leave the log, so the final assertFalse only
    // catches a new one.
    Thread.sleep(1000);
    hero.rage = 60;
    Emulator.hold(KEY_1, 100);
    assertEquals("cast", 15, hero.state);
    assertEquals(10, hero.rage);
    assertFalse("no low-rage message after a cast", Arrays.asList(world.messageLog).contains(LOW_RAGE));
  }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * Hero down (issues 4 and 7): the paid revive of a normal gate against the billing stand-in of
 * stubs/ (fee @zz1 at smsPrice per message), and the hero-down script of a death-mode gate.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReviveTest {
  @Before
  public void started() throws Exception {
    MenuGateTest.backToMainMenu();
    // Fresh counters and unpaid by default, unless a test sets paid.
    Connection.reset();
  }

  static int messages;

  /** Knocks the hero down as HitboxController does on a lethal hit; Hero ends it at frame 18. */
  static GameScreen2 heroDownIn(int gate) throws InterruptedException {
    GameScreen2 world = GateEnterTest.enterGate(gate);
    // Messages = fee / price; for example, a fee of 6 at 2 per message gives 3.
    messages = Integer.parseInt(GameScreen.paymentNote2) / SmsChannel.smsPrice;
    // The same fields a lethal hit sets; Hero moves the state from 8 to 9 when the fall ends.
    world.hero.hp = 0;
    world.hero.action = 3;
    world.hero.state = 8;
    // In a normal gate the prompt's text is written just after the state.
    Emulator.waitFor("the hero down", () -> world.hero.state == 9
        && (gate > 8 || PaymentGateTest.text().contains("扣费短信")));
    return world;
  }

  /** Left soft on the revive prompt, then waits until the frame that sent has ended. */
  static void send() throws InterruptedException {
    Emulator.press(Emulator.SOFT_LEFT);
    // 24 is the sending state.
    Emulator.waitFor("the send", () -> GameScreen2.screenState != 24);
    int frame = GameScreen.frameCounter;
    Emulator.waitFor("the next frame", () -> GameScreen.frameCounter != frame);
  }

  @Test
  public void a_heroDownOpensTheRevivePromptAndUnpaidReturnsToTheMenu() throws Exception {
    GameScreen2 world = heroDownIn(1);
    assertEquals(23, GameScreen2.screenState);
    String prompt = PaymentGateTest.text();
    String fee = "资费" + GameScreen.paymentNote2 + "元，需发送" + messages + "条扣费短信";
    assertTrue(prompt, prompt.startsWith(GameScreen.promptText2 + fee));
    send();
    assertEquals("the failure page", 26, GameScreen2.screenState);
    assertEquals(GameScreen.retryLabel, PaymentGateTest.text());
    assertEquals(1, Connection.attempts());
    assertEquals(0, world.buyCount);
    Emulator.press(Emulator.SOFT_RIGHT);
    // Leaving the failure page hands the screen back to the menu's gate list once the pending
    // action is done.
    Emulator.waitFor("the menu's gate list", () -> GameMIDlet.screen.quadScreen == MenuScreen.instance && MenuScreen.screenState == 21
        && GameScreen.pendingAction == -1);
  }

  @Test
  public void b_paidReviveCountsSavesAndRevivesInPlace() throws Exception {
    Connection.setPaid(true);
    GameScreen2 world = heroDownIn(1);
    int x = world.hero.x, y = world.hero.y;
    // Set before paying, so offset 0 of the game save shows that the save was written during the
    // payment.
    Hero.exp = 37; // progress the messages save
    for (int sent = 1; sent <= messages; sent++) {
      assertEquals(23, GameScreen2.screenState);
      send();
      assertEquals(sent, Connection.sentCount());
      assertEquals(sent, world.buyCount);
    }
    assertEquals(25, GameScreen2.screenState);
    assertEquals(37, PaymentGateTest.saved(GameScreen.gameName, 0));
    Emulator.press(Emulator.SOFT_LEFT);
    // After all messages, state 25 waits for the left soft key, which opens the pause menu.
    assertEquals("the pause menu", 5, GameScreen2.screenState);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(0, GameScreen2.screenState);
    // The hero is revived in place with full hp, state 0 and the same position.
    assertEquals(world.hero.maxHp, world.hero.hp);
    assertEquals(0, world.hero.state);
    assertEquals(x, world.hero.x);
    assertEquals(y, world.hero.y);
    assertSame(GameScreen2.instance, GameMIDlet.screen.quadScreen);
  }

  @Test
  public void c_deathModeRunsTheHeroDownScriptInsteadOfThePrompt() throws Exception {
    GameScreen2 world = heroDownIn(9);
    Emulator.waitFor("the hero-down script's dialogue", () -> GameScreen2.screenState == 2);
    assertEquals("narrator", 10, world.helpIndex);
    // At most six presses; it stops as soon as the dialogue closes.
    for (int i = 0; i < 6 && GameScreen2.screenState == 2; i++) Emulator.press(Emulator.FIRE);
    Emulator.waitFor("the result screen", () -> GameScreen2.screenState == 16);
    // Death mode never tries to send a payment message.
    assertEquals(0, Connection.attempts());
  }

  @Test
  public void d_aLethalHitWithADirectionHeldStillDownsTheHero() throws Exception {
    GameScreen2 world = GateEnterTest.enterGate(1);
    Enemy enemy = CombatHitTest.enemyInFront(world);
    // The foe stands 30 to the left, and hp equal to its attack makes its swing lethal.
    enemy.x = world.hero.x - 30;
    world.hero.hp = enemy.attack;
    // Rocks fill rows 0 to 6, so the hero held UP walks against them while the foe's swing lands.
    for (int col = 0; col < world.tileMap.cols; col++) for (int row = 0; row <= 6; row++) world.tileMap.layers[0][col][row] = 3;
    GameMIDlet.screen.keyPressed(Emulator.UP);
    try {
      Emulator.waitFor("the revive prompt", () -> GameScreen2.screenState == 23);
    } finally {
      GameMIDlet.screen.keyReleased(Emulator.UP);
    }
  }
}

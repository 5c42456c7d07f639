/*
 * Takes a new game through the mode choice and gate 1 to the pre-gate menu, presses Start, and
 * follows the SMS payment pages driven by the Connection class's paid flag. When unpaid, one send
 * attempt lands on the failure page and changes no counter or save. When paid, each of the three
 * sends raises smsSentCount and writes it to two record stores, and the last one offers entry into
 * the gate. The a_ and b_ prefixes order the tests, so the run that leaves the menu comes last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * Gate activation from the pre-gate Start against the billing stand-in of stubs/ (fee 6 at 2 per
 * message: 3 messages). Unpaid first; the paid run ends in the gate (tests run by name).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentGateTest {
  @Before
  public void toPreGateMenu() throws Exception {
    MenuGateTest.backToMainMenu();
    MenuGateTest.newGame();
    Emulator.press(Emulator.FIRE);
    // The first fire picks normal mode and the second picks gate 1, which ends on the pre-gate
    // menu.
    Emulator.press(Emulator.FIRE);
    assertEquals(29, MenuScreen.screenState);
    // The reset runs before every test, so the attempt and send counts asserted below cover only
    // that test's presses.
    Connection.reset();
  }

  /** Left soft on a payment page, then waits until the frame that sent has ended. */
  static void send() throws InterruptedException {
    Emulator.press(Emulator.SOFT_LEFT);
    // State 47 is shown while a message is being sent. Waiting for the next frame after it changes
    // lets the frame that did the sending finish before anything is asserted.
    Emulator.waitFor("the send", () -> MenuScreen.screenState != 47);
    int frame = GameScreen.frameCounter;
    Emulator.waitFor("the next frame", () -> GameScreen.frameCounter != frame);
  }

  /** The int GameSaveStore wrote at offset in record 1 of the store. */
  static int saved(String store, int offset) throws Exception {
    RecordStore records = RecordStore.openRecordStore(store, false);
    byte[] record = records.getRecord(1);
    records.closeRecordStore();
    // Reads four bytes at the offset as a little-endian int.
    return ByteBuffer.wrap(record, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
  }

  /** Whether the red left-soft label ("点播", "进入游戏") is drawn in the bottom bar. */
  static boolean drawsOrderLabel() {
    Image image = MenuGateTest.draw();
    int[] rgb = new int[240 * GameScreen.fontHeight];
    image.getRGB(rgb, 0, 240, 0, 320 - GameScreen.fontHeight, 240, GameScreen.fontHeight);
    for (int c : rgb) {
      // A pixel counts as red when green and blue are both zero and red is above half, which lets
      // antialiased edges match.
      if ((c & 0xFFFF) == 0 && (c >> 16 & 0xFF) > 0x80) return true; // red, antialiased
    }
    return false;
  }

  static String text() {
    return String.join("", MenuGateTest.lines());
  }

  @Test
  public void a_unpaidStartEndsOnTheFailurePageAndReturnsToThePreGateMenu() throws Exception {
    Emulator.press(Emulator.FIRE);
    assertEquals(46, MenuScreen.screenState);
    assertEquals(GameScreen.promptText + "资费6元,需发送3条扣费短信,请点击确认第1条." + SmsChannel.smsPort, text());
    assertTrue(drawsOrderLabel());
    send();
    assertEquals(48, MenuScreen.screenState);
    assertEquals("发送信息失败,请按右软键返回菜单.", text());
    assertFalse("no order label on the failure page", drawsOrderLabel());
    // One attempt was made and none got through, so neither the counter nor store "p" moved from
    // 0.
    assertEquals(1, Connection.attempts());
    assertEquals(0, Connection.sentCount());
    assertEquals(0, MenuScreen.smsSentCount);
    assertEquals(0, saved("p", 0));
    // The failed payment leaves the menu as the active screen.
    assertSame(MenuScreen.instance, GameMIDlet.screen.quadScreen);
    Emulator.press(Emulator.SOFT_RIGHT);
    assertEquals(29, MenuScreen.screenState);
    assertEquals(-1, GameScreen.pendingAction);
  }

  @Test
  public void b_paidStartCountsAndSavesEachMessageThenStartsTheGate() throws Exception {
    Connection.setPaid(true);
    Emulator.press(Emulator.FIRE);
    // Each pass checks that the counter agrees in memory, at offset 0 of store "p", at offset 8 of
    // the game's store and in the connection log, along with the number and text of that message.
    for (int sent = 1; sent <= 3; sent++) {
      assertEquals(46, MenuScreen.screenState);
      send();
      assertEquals(sent, MenuScreen.smsSentCount);
      assertEquals(sent, saved("p", 0));
      assertEquals(sent, saved(GameScreen.gameName, 8));
      assertEquals(sent, Connection.sentCount());
      assertEquals(SmsChannel.smsNumber, Connection.sentAddress(sent - 1));
      assertEquals(SmsChannel.smsCode, Connection.sentText(sent - 1));
      // Only the first two passes get a prompt for the next message, numbered sent + 1; after the
      // third the flow moves on to state 52.
      if (sent < 3) assertTrue(text(), text().contains("需发送3条扣费短信.请点击确认第" + (sent + 1) + "条."));
    }
    assertEquals(52, MenuScreen.screenState);
    assertTrue(drawsOrderLabel()); // 进入游戏
    // Every connection opened during the three sends has been closed again.
    assertEquals(0, Connection.openConnections());
    Emulator.press(Emulator.SOFT_LEFT);
    // Both conditions are needed: the pending menu action must be cleared and the gate must have
    // reached its opening dialogue.
    Emulator.waitFor("the gate", () -> GameScreen.pendingAction == -1 && GameScreen2.screenState == 2); // its opening dialogue
    assertSame(GameScreen2.instance, GameMIDlet.screen.quadScreen);
  }
}

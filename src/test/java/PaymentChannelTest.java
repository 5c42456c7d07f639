/*
 * Checks how a payment channel is picked from the SMS centre number.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PaymentChannelTest {
  @Test
  public void theFirstChannelWhoseNoIdListLacksTheSmscRegionIsChosen() {
    System.setProperty("wireless.messaging.sms.smsc", "+8613800755500"); // 广东移动, region 5
    // Lists 0 and 1 both contain 5, and list 2 is the first without it, so the result is 2.
    assertEquals(2, SmsChannel.pickChannelIndex(new int[][] {{4, 5, 12}, {5}, {3, 7}, null}));
    System.clearProperty("wireless.messaging.sms.smsc");
  }
}

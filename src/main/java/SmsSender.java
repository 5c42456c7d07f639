import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the billing text message and keeps the in-game purchase state. The drawing helpers are
 * inherited from Utils, so the menu screens call them as SmsSender.*.
 */
public class SmsSender extends Utils {
    /** Result of the last revive purchase message. */
    static boolean sendOk;
    /** Result of the last activation message. */
    static boolean activateOk;
    /** 1 once the activation message went out. */
    static int activated;

    /**
     * Sends one text message with SmsChannel.smsCode to SmsChannel.smsNumber and waits until it is
     * sent. Returns true only when it went out; false when no channel is set or sending fails.
     */
    static boolean sendMessage() {
        // When no number or code is set, nothing is opened and the purchase counts as failed.
        if (SmsChannel.smsNumber == null || SmsChannel.smsCode == null) {
            return false;
        }
        MessageConnection connection = null;
        try {
            // Any failure, from opening the connection to sending, lands in the catch and returns
            // false.
            connection = (MessageConnection) Connector.open("sms://" + SmsChannel.smsNumber);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(SmsChannel.smsCode);
            connection.send(message);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // The finally block runs on every path, sent or failed. A close error is ignored
            // because the result is already decided.
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
    }
}

// Stand-in for the platform's Wireless Messaging API (JSR-120), which no registry serves. Only
// what the game and the billing stand-in use; a phone supplies the real API.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * A connection opened with Connector.open("sms://" + address) that creates and sends messages to
 * that address.
 */
public interface MessageConnection extends Connection {
    /** Type name for newMessage that creates a TextMessage. */
    String TEXT_MESSAGE = "text";

    /** Creates an empty message of the given type addressed to this connection's address. */
    Message newMessage(String type);

    /** Sends the message; returns once it is sent and throws IOException when it is not. */
    void send(Message message) throws IOException;
}

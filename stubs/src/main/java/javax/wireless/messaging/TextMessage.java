// Stand-in for the platform's Wireless Messaging API (JSR-120), which no registry serves. Only
// what the game and the billing stand-in use; a phone supplies the real API.
package javax.wireless.messaging;

/**
 * A message whose payload is text.
 */
public interface TextMessage extends Message {
    /** Sets the text to send. */
    void setPayloadText(String text);

    /** Returns the text to send, or null when none is set. */
    String getPayloadText();
}

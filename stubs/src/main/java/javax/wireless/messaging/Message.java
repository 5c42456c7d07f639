// Stand-in for the platform's Wireless Messaging API (JSR-120), which no registry serves. Only
// what the game and the billing stand-in use; a phone supplies the real API.
package javax.wireless.messaging;

/**
 * A message that a MessageConnection creates and sends.
 */
public interface Message {
}

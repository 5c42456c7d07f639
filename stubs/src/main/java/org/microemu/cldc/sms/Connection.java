// Billing stand-in, not part of the game: MicroEmulator's Connector opens "sms://..." with this
// class (it loads org.microemu.cldc.<scheme>.Connection). It answers unpaid (send throws
// IOException) unless a test calls setPaid(true), and it records what was sent for tests.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * One "sms://address" connection. State shared by all connections: the paid switch, the number
 * of send attempts, the messages that went out as {address, text}, and the connections still open.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
    private static boolean paid;
    private static int attempts;
    private static int openConnections;
    private static final Vector sent = new Vector();

    private String address;
    private boolean closed;

    /**
     * Called by MicroEmulator's Connector on a new instance with the whole name, e.g.
     * "sms://10660000"; mode and timeouts do not matter here.
     */
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (!name.startsWith("sms://") || name.length() == "sms://".length()) {
            throw new IllegalArgumentException("no sms address in " + name);
        }
        address = name.substring("sms://".length());
        synchronized (Connection.class) {
            ++openConnections;
        }
        return this;
    }

    public Message newMessage(String type) {
        // Only "text" is accepted here; JSR-120 also defines "binary", which a real
        // MessageConnection answers with a BinaryMessage instead of throwing.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("unsupported message type " + type);
        }
        return new Text();
    }

    /** Fails with IOException unless paid; a paid send is recorded. */
    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        synchronized (Connection.class) {
            ++attempts;
            if (!paid) {
                throw new IOException("billing stand-in: unpaid");
            }
            sent.addElement(new String[] {address, ((TextMessage) message).getPayloadText()});
        }
    }

    public void close() {
        if (!closed) {
            closed = true;
            synchronized (Connection.class) {
                --openConnections;
            }
        }
    }

    /** Test switch: true lets sends succeed, false (the start value) makes them fail. */
    public static synchronized void setPaid(boolean value) {
        paid = value;
    }

    /** Number of send calls on open connections, failed ones included. */
    public static synchronized int attempts() {
        return attempts;
    }

    /** Number of messages that went out. */
    public static synchronized int sentCount() {
        return sent.size();
    }

    /** Destination of the index-th message that went out. */
    public static synchronized String sentAddress(int index) {
        return ((String[]) sent.elementAt(index))[0];
    }

    /** Text of the index-th message that went out. */
    public static synchronized String sentText(int index) {
        return ((String[]) sent.elementAt(index))[1];
    }

    /** Connections opened and not yet closed. */
    public static synchronized int openConnections() {
        return openConnections;
    }

    /** Back to the start state: unpaid, nothing attempted or sent. */
    public static synchronized void reset() {
        paid = false;
        attempts = 0;
        openConnections = 0;
        sent.removeAllElements();
    }

    private static class Text implements TextMessage {
        private String text;

        public void setPayloadText(String text) {
            this.text = text;
        }

        public String getPayloadText() {
            return text;
        }
    }
}

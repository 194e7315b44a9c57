package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

// Stand-in for the phone's SMS service (JSR-120). It takes the place of MicroEmulator's own
// org.microemu.cldc.sms.Connection, which opens nothing; Connector.open("sms://...") reaches
// this class. A sent text message is not sent anywhere: it is kept in Connection.sent and
// printed to stdout as "SMS to <address>: <text>". An address without a number fails to send.
public class Connection implements MessageConnection, ClosedConnection {

    // Every text message sent so far, oldest first.
    public static final Vector sent = new Vector();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        Text m = new Text();
        m.setAddress(to);
        return m;
    }

    /**
     * Always 1; JSR-120 counts the segments needed for the text.
     */
    public int numberOfSegments(Message m) {
        return 1;
    }

    /**
     * Throws at once, where JSR-120 receive blocks until a message arrives.
     */
    public Message receive() throws IOException {
        throw new IOException("no incoming messages");
    }

    public void send(Message m) throws IOException {
        String to = m.getAddress();
        if (!(m instanceof Text) || to == null || to.length() <= "sms://".length()) {
            throw new IOException("no number");
        }
        ((Text) m).time = new Date();
        sent.addElement(m);
        System.out.println("SMS to " + to + ": " + ((TextMessage) m).getPayloadText());
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }

    // A text message as the device builds it.
    public static class Text implements TextMessage {
        private String address;
        private String text;
        Date time;

        public String getAddress() {
            return address;
        }

        public void setAddress(String a) {
            address = a;
        }

        public Date getTimestamp() {
            return time;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String t) {
            text = t;
        }
    }
}

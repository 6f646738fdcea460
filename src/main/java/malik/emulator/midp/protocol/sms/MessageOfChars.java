/*
 * Holds an SMS address and a text payload as plain mutable fields, without validation. Instances
 * are created by ClientMessageConnection.newMessage and by MessageDeliveryEvent. getTimestamp
 * always returns null.
 */
package malik.emulator.midp.protocol.sms;

import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

/**
 *
 * SMS-сообщение, которое содержит текстовую информацию.
 *
 */
final class MessageOfChars implements Message, TextMessage {

    /**
     * May be null. ClientMessageConnection then treats the message as length 0.
     */
    private String payloadText;
    private String url;

    MessageOfChars(String url) {
        this.url = url;
    }

    /**
     * Used by MessageDeliveryEvent to build the recipient's copy of a text message.
     */
    MessageOfChars(String url, String payloadText) {
        this.payloadText = payloadText;
        this.url = url;
    }

    public void setAddress(String url) {
        this.url = url;
    }

    public String getAddress() {
        return url;
    }

    public Date getTimestamp() {
        return null;
    }

    public void setPayloadText(String payloadText) {
        this.payloadText = payloadText;
    }

    public String getPayloadText() {
        return payloadText;
    }
}

/*
 * Holds an SMS address and a binary payload as plain mutable fields, with no checks and no copying
 * of the array. Instances are created by ClientMessageConnection.newMessage and by
 * MessageDeliveryEvent. getTimestamp always returns null.
 */
package malik.emulator.midp.protocol.sms;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;

/**
 * 
 * SMS-сообщение, которое содержит бинарную информацию.
 * 
 */
final class MessageOfBytes implements Message, BinaryMessage {

    /**
     * May be null. ClientMessageConnection treats a null payload as length 0.
     */
    private byte[] payloadData;
    private String url;

    MessageOfBytes(String url) {
        this.url = url;
    }

    /**
     * Used for delivered messages. The array reference is stored as given.
     */
    MessageOfBytes(String url, byte[] payloadData) {
        this.payloadData = payloadData;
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

    public void setPayloadData(byte[] payloadData) {
        this.payloadData = payloadData;
    }

    public byte[] getPayloadData() {
        return payloadData;
    }
}

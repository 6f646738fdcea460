/*
 * Implements a send-only SMS connection. send validates a message and appends it to
 * outgoingMessages. It then posts a MessageDeliveryEvent to the connection factory through
 * setEvent; each event later removes one queued message and delivers it. Only messages built by
 * newMessage, MessageOfBytes or MessageOfChars, are accepted. receive and setMessageListener
 * always fail here and are overridden by ServerMessageConnection.
 */
package malik.emulator.midp.protocol.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import malik.emulator.util.QueueOfObjects;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import malik.emulator.io.j2me.CustomConnection;
import malik.emulator.io.j2me.ImplementationManager;

/**
 *
 * Клиентское SMS-соединение.
 *
 */
public class ClientMessageConnection extends CustomConnection implements MessageConnection {

    /**
     * The maximum payload size: bytes for binary messages and characters for text. A payload
     * within this limit is counted as one segment.
     */
    private static final int MAXIMUM_MESSAGE_LENGTH = 1024;
    /**
     * Package-visible so MessageDeliveryEvent can remove queued messages. Every access that
     * changes it locks on the queue object itself.
     */
    QueueOfObjects outgoingMessages = new QueueOfObjects(4);

    public ClientMessageConnection(String url) {
        super(url);
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        if(closed) {
            throw new IOException("MessageConnection.setMessageListener: \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0440\u044b\u0442\u043e.");
        }

        // When the connection is open, this always throws, because a client connection has no
        // incoming side.
        throw new IOException("MessageConnection.setMessageListener: \u043a\u043b\u0438\u0435\u043d\u0442\u0441\u043a\u043e\u0435 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u043f\u0440\u0438\u043d\u0438\u043c\u0430\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f.");
    }

    public void send(Message message) throws IOException, InterruptedIOException {
        if(closed) {
            throw new IOException("MessageConnection.send: \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0440\u044b\u0442\u043e.");
        }

        if(message == null) {
            throw new NullPointerException("MessageConnection.send: \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440 message \u0440\u0430\u0432\u0435\u043d \u043d\u0443\u043b\u0435\u0432\u043e\u0439 \u0441\u0441\u044b\u043b\u043a\u0435.");
        }

        // The checks use the concrete classes, so other BinaryMessage or TextMessage
        // implementations are rejected. The non-short-circuit & is harmless because both operands
        // are plain booleans.
        boolean isBinary = message instanceof MessageOfBytes;
        boolean isText = message instanceof MessageOfChars;

        if(!isBinary & !isText) {
            throw new IllegalArgumentException("MessageConnection.send: \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440 message \u043d\u0435 \u0431\u044b\u043b \u0441\u043e\u0437\u0434\u0430\u043d \u043c\u0435\u0442\u043e\u0434\u043e\u043c newMessage.");
        }

        int length;
        byte[] data;
        String text;

        // A null payload counts as length 0, so empty messages pass. For example, a 1024-character
        // text passes, while 1025 characters are rejected before anything is queued.
        if(isBinary && ((length = (data = ((BinaryMessage)(message)).getPayloadData()) != null ? data.length : 0) < 0 || length > MAXIMUM_MESSAGE_LENGTH)
                || isText && ((length = (text = ((TextMessage)(message)).getPayloadText()) != null ? text.length() : 0) < 0 || length > MAXIMUM_MESSAGE_LENGTH)) {
            throw new IllegalArgumentException("MessageConnection.send: \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440 message \u0438\u043c\u0435\u0435\u0442 \u043e\u0447\u0435\u043d\u044c \u0431\u043e\u043b\u044c\u0448\u0443\u044e \u0434\u043b\u0438\u043d\u0443.");
        }

        QueueOfObjects messagesQueue;
        // Locking here matches the lock MessageDeliveryEvent takes while removing from the same
        // queue.
        synchronized(messagesQueue = outgoingMessages) {
            messagesQueue.push(message);
        }

        // Exactly one event is posted per queued message, so events and queued messages stay
        // paired one to one.
        ImplementationManager.getConnectionFactory().setEvent(new MessageDeliveryEvent(this));
    }

    /**
     * Uses the same rules as send, but reports instead of throwing. A valid message gives 1, and
     * null, foreign or oversized messages give 0. For example, a 2000-byte binary payload gives 0.
     */
    public int numberOfSegments(Message message) {
        if(message == null) {
            return 0;
        }

        boolean isBinary = message instanceof MessageOfBytes;
        boolean isText = message instanceof MessageOfChars;

        if(!isBinary & !isText) {
            return 0;
        }

        int length;
        byte[] data;
        String text;

        return isBinary && ((length = (data = ((BinaryMessage)(message)).getPayloadData()) != null ? data.length : 0) < 0 || length > MAXIMUM_MESSAGE_LENGTH)
                || isText && ((length = (text = ((TextMessage)(message)).getPayloadText()) != null ? text.length() : 0) < 0 || length > MAXIMUM_MESSAGE_LENGTH) ? 0 : 1;
    }

    public Message receive() throws IOException, InterruptedIOException {
        if(closed) {
            throw new IOException("MessageConnection.receive: \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0440\u044b\u0442\u043e.");
        }

        throw new IOException("MessageConnection.receive: \u043a\u043b\u0438\u0435\u043d\u0442\u0441\u043a\u043e\u0435 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u043f\u0440\u0438\u043d\u0438\u043c\u0430\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f.");
    }

    /**
     * Without an explicit recipient, the new message is addressed to this connection's own url.
     */
    public final Message newMessage(String messageType) {
        if("binary".equals(messageType)) {
            return new MessageOfBytes(url);
        }

        if("text".equals(messageType)) {
            return new MessageOfChars(url);
        }

        throw new IllegalArgumentException("MessageConnection.newMessage: \u043d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u0430 type.");
    }

    /**
     * The address is stored as given, including null. MessageDeliveryEvent then routes a null
     * address to the default receive port.
     */
    public final Message newMessage(String messageType, String recipientSMSAddress) {
        if("binary".equals(messageType)) {
            return new MessageOfBytes(recipientSMSAddress);
        }

        if("text".equals(messageType)) {
            return new MessageOfChars(recipientSMSAddress);
        }

        throw new IllegalArgumentException("MessageConnection.newMessage: \u043d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u043e\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u0430 type.");
    }
}

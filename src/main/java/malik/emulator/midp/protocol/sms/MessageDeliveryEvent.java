/*
 * Delivers one message inside the emulator, from a client connection's outgoing queue to a server
 * connection's incoming queue. run removes one sent message and builds a fresh received message
 * carrying the same payload. The received message's address is the fixed string in
 * LOCAL_HOST_SMS_ADDRESS. run then resolves the recipient from the sent message's address and
 * pushes the new message. The push wakes one waiting receive call and then calls the recipient's
 * listener, if one is set.
 */
package malik.emulator.midp.protocol.sms;

import malik.emulator.util.QueueOfObjects;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import malik.emulator.io.j2me.ImplementationManager;
import malik.emulator.io.j2me.InboundConnection;
import malik.emulator.io.j2me.VirtualConnectionFactory;
import malik.emulator.midp.protocol.SupportedConnections;
import malik.emulator.midp.protocol.URLParser;

/**
 * 
 * Попытка доставки сообщения.
 * 
 */
final class MessageDeliveryEvent implements Runnable {

    /**
     * Used as the address of every delivered message, whatever the sender.
     */
    private static final String LOCAL_HOST_SMS_ADDRESS = "sms://:1200";
    private ClientMessageConnection sender;

    /**
     * notify runs under the queue lock and wakes one thread blocked in
     * ServerMessageConnection.receive. The listener is called after the lock is released, on the
     * thread that runs this event.
     */
    private static void pushReceivedMessage(ServerMessageConnection recipient, Message receivedMessage) {
        QueueOfObjects messagesQueue;
        // The push and the notify happen under one lock, so a waiter cannot check the queue
        // between them and miss the wakeup.
        synchronized(messagesQueue = recipient.incomingMessages) {
            messagesQueue.push(receivedMessage);
            messagesQueue.notify();
        }

        MessageListener listener;
        // The listener is read once into a local, so a concurrent close that clears it cannot
        // cause a null call here.
        if((listener = recipient.listener) != null) {
            listener.notifyIncomingMessage(recipient);
        }
    }

    private static ServerMessageConnection getRecipient(String recipientSMSAddress) {
        ServerMessageConnection recipient;
        VirtualConnectionFactory connectionFactory = ImplementationManager.getConnectionFactory();
        if(recipientSMSAddress == null) {
            return (ServerMessageConnection)(connectionFactory.getInboundConnection("sms", SupportedConnections.DEFAULT_PORT_FOR_RECEIVE_WIRELESS_MESSAGES));
        }

        try {
            URLParser parser;
            (parser = new URLParser()).parse(recipientSMSAddress);
            String protocolName = parser.getProtocol();
            String remoteHost = parser.getHostName();
            int remotePort = parser.getPort();
            InboundConnection connection;

            /* Проверка параметров адреса; при несоответствии используется порт 1200 */
            recipient = (ServerMessageConnection)(protocolName != null && "sms".equalsIgnoreCase(protocolName)
                    && (remoteHost == null || remoteHost.length() <= 0)
                    && remotePort >= 0 && remotePort <= 65535
                    && (connection = connectionFactory.getInboundConnection("sms", remotePort)) instanceof ServerMessageConnection
                    ? connection : connectionFactory.getInboundConnection("sms", SupportedConnections.DEFAULT_PORT_FOR_RECEIVE_WIRELESS_MESSAGES));
        } catch (RuntimeException caughtException) {
            caughtException.printStackTrace();
            recipient = (ServerMessageConnection)(connectionFactory.getInboundConnection("sms", SupportedConnections.DEFAULT_PORT_FOR_RECEIVE_WIRELESS_MESSAGES));
        }

        return recipient;
    }

    /**
     * The byte array is passed as the same reference, so the received and sent messages share one
     * array. Any message that is neither binary nor text gives null.
     */
    private static Message createReceivedMessage(Message sentMessage) {
        if(sentMessage instanceof BinaryMessage) {
            return new MessageOfBytes(LOCAL_HOST_SMS_ADDRESS, ((BinaryMessage)(sentMessage)).getPayloadData());
        }

        if(sentMessage instanceof TextMessage) {
            return new MessageOfChars(LOCAL_HOST_SMS_ADDRESS, ((TextMessage)(sentMessage)).getPayloadText());
        }

        return null;
    }

    /**
     * The emptiness test runs before locking, so an empty queue returns null without waiting.
     */
    private static Message extractSentMessage(ClientMessageConnection sender) {
        Message sentMessage;
        QueueOfObjects messagesQueue;
        if((messagesQueue = sender.outgoingMessages).isEmpty()) {
            return null;
        }

        // peek and removal run under one lock, so a concurrent send cannot interleave between
        // them.
        synchronized(messagesQueue) {
            sentMessage = (Message)(messagesQueue.peek());
            messagesQueue.removeTailElement();
        }

        return sentMessage;
    }

    MessageDeliveryEvent(ClientMessageConnection sender) {
        this.sender = sender;
    }

    /**
     * If either step fails, a line is written to System.err and the event ends without delivering
     * anything.
     */
    public void run() {
        Message sentMessage;
        if((sentMessage = extractSentMessage(sender)) == null) {
            System.err.println("MessageConnection: \u043d\u0435\u0442 \u0438\u0441\u0445\u043e\u0434\u044f\u0449\u0438\u0445 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0439.");
            return;
        }

        Message receivedMessage;
        if((receivedMessage = createReceivedMessage(sentMessage)) == null) {
            System.err.println("MessageConnection: \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0437\u0434\u0430\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0434\u043b\u044f \u043f\u043e\u043b\u0443\u0447\u0430\u0442\u0435\u043b\u044f.");
            return;
        }

        String address = sentMessage.getAddress();
        pushReceivedMessage(getRecipient(address), receivedMessage);
    }
}

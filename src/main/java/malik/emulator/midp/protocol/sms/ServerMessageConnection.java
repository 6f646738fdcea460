/*
 * Extends the client connection with a receiving side on a local port, while keeping send.
 * MessageDeliveryEvent fills incomingMessages and calls the listener. receive blocks on the
 * queue's monitor until a message arrives or the connection closes. The first close wakes all
 * waiters and removes the connection from the connection factory.
 */
package malik.emulator.midp.protocol.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import malik.emulator.util.QueueOfObjects;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageListener;

import malik.emulator.io.j2me.ImplementationManager;
import malik.emulator.io.j2me.InboundConnection;

/**
 * 
 * Серверное SMS-соединение.
 * 
 */
public class ServerMessageConnection extends ClientMessageConnection implements InboundConnection {

    /**
     * Package-visible because MessageDeliveryEvent pushes into it and calls notify. All access
     * locks on the queue itself.
     */
    QueueOfObjects incomingMessages = new QueueOfObjects(4);
    /**
     * Set by setMessageListener and cleared by close. MessageDeliveryEvent reads it after each
     * push.
     */
    MessageListener listener; /* package private */
    private int localPort;

    public ServerMessageConnection(String url, int localPort) {
        super(url);
        this.localPort = localPort;
    }

    public void close() throws IOException {
        listener = null;
        // The state is captured before super.close, so a repeated close returns early. The wakeup
        // and deregistration then run only once.
        boolean closed = super.closed;

        super.close();

        if(closed) {
            return;
        }

        QueueOfObjects messagesQueue;
        synchronized(messagesQueue = incomingMessages) {
            // Wakes every blocked receive call. Each one then sees the connection closed and
            // throws InterruptedIOException.
            messagesQueue.notifyAll();
        }

        ImplementationManager.getConnectionFactory().closeConnection(this);
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        if(super.closed) {
            throw new IOException("MessageConnection.setMessageListener: \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0440\u044b\u0442\u043e.");
        }

        // Replaces any earlier listener. Passing null stops notifications.
        this.listener = listener;
    }

    public Message receive() throws IOException, InterruptedIOException {
        if(super.closed) {
            throw new IOException("MessageConnection.receive: \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0440\u044b\u0442\u043e.");
        }

        Message message = null;
        boolean interrupted = false;
        QueueOfObjects messagesQueue;

        synchronized(messagesQueue = incomingMessages) {
            // A loop rather than a single wait, so a wakeup that finds the queue still empty waits
            // again.
            while(messagesQueue.isEmpty()) {

                try {
                    // A thread interrupt is printed and swallowed, so only close, not
                    // interruption, ends the wait without a message.
                    messagesQueue.wait();
                } catch (InterruptedException caughtException) {
                    caughtException.printStackTrace();
                }

                // The closed state is checked only after waking. A receive that starts with a
                // queued message returns it without checking again.
                if(super.closed) {
                    interrupted = true;
                    break;
                }
            }

            // peek and removal run under the same lock as the push in MessageDeliveryEvent, so
            // each message is returned to exactly one receiver.
            if(!interrupted) {
                message = (Message)(messagesQueue.peek());
                messagesQueue.removeTailElement();
            }
        }

        if(interrupted) {
            throw new InterruptedIOException("MessageConnection.receive: \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0431\u044b\u043b\u043e \u0437\u0430\u043a\u0440\u044b\u0442\u043e \u0432\u043e \u0432\u0440\u0435\u043c\u044f \u043e\u0436\u0438\u0434\u0430\u043d\u0438\u044f \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f.");
        }

        return message;
    }

    public int getLocalPort() throws IOException {
        if(super.closed) {
            throw new IOException("InboundConnection.getLocalPort: \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0440\u044b\u0442\u043e.");
        }

        return localPort;
    }

    public String getProtocol() throws IOException {
        if(super.closed) {
            throw new IOException("InboundConnection.getProtocol: \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0440\u044b\u0442\u043e.");
        }

        return "sms";
    }
}

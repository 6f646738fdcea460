/*
 * Callback told of an incoming message and passed the MessageConnection it arrived on.
 */
package javax.wireless.messaging;

public interface MessageListener {
	public void notifyIncomingMessage(MessageConnection connection);
}

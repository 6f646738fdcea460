/*
 * Connection that makes, sends and receives Message objects, accepts a MessageListener for
 * incoming messages, and counts the segments a given message takes.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	public Message newMessage(String type);

	public Message newMessage(String type, String address);

	public void send(Message message) throws IOException, InterruptedIOException;

	public Message receive() throws IOException, InterruptedIOException;

	public void setMessageListener(MessageListener listener) throws IOException;

	public int numberOfSegments(Message message);
}

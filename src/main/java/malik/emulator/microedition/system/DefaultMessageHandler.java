/*
 * Reports messages that the application sends through one message connection by printing a
 * description of each to standard output. A notification for that connection passes this handler
 * to request of Run.instance, and run then takes one message and prints its address and either its
 * text or its binary length; other message kinds print nothing.
 */
package malik.emulator.microedition.system;

import java.io.IOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import malik.emulator.application.Requestable;
import malik.emulator.application.Run;
import malik.emulator.util.StringBuilder;

final class DefaultMessageHandler implements MessageListener, Runnable {
	private final MessageConnection connection;

	public DefaultMessageHandler(MessageConnection connection) {
		this.connection = connection;
	}

	public void notifyIncomingMessage(MessageConnection connection) {
		// Notifications from any other connection are ignored.
		if (connection == this.connection) { // должно быть всегда
			((Requestable) Run.instance).request(this);
		}
	}

	public void run() {
		Message incomming;
		try {
			incomming = connection.receive();
		} catch (IOException e) {
			// If receive fails, the stack trace is printed and nothing is reported for that
			// message.
			e.printRealStackTrace();
			return;
		}
		String address;
		address = incomming.getAddress();
		if (incomming instanceof TextMessage) {
			String text = ((TextMessage) incomming).getPayloadText();
			// A null or empty address or text is shown as a placeholder instead.
			System.out.println(new StringBuilder()
			.append("Приложение отправило на адрес ")
			.append(address != null && address.length() > 0 ? address : "<не указан>")
			.append(" сообщение с текстом:\n")
			.append(text != null && text.length() > 0 ? text.concat("\n") : "<нет содержимого>\n").toString());
		} else {
			if (incomming instanceof BinaryMessage) {
				byte[] binary = ((BinaryMessage) incomming).getPayloadData();
				// A null payload is reported as 0 bytes.
				System.out.println(new StringBuilder()
				.append("Приложение отправило на адрес ")
				.append(address != null && address.length() > 0 ? address : "<не указан>")
				.append(" двоичное сообщение длиной ").append(binary == null ? 0 : binary.length)
				.append(" байт.").toString());
			}
		}
	}
}

package malik.emulator.midp.protocol;

import java.io.IOException;
import java.io.PrintStream;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import malik.emulator.application.Run;

/**
 * Слушатель входящих сообщений на порту, используемом по умолчанию.
 * Содержимое принятых сообщений выводится в консоль.
 */
final class WirelessMessageDefaultPortListener implements MessageListener, Runnable {

	/**
	 * Прослушиваемый канал подключения.
	 */
	private MessageConnection defaultMessagePort;

	/**
	 * Конструктор класса.
	 * 
	 * @param defaultMessagePort
	 *            прослушиваемый порт;
	 */
	WirelessMessageDefaultPortListener(MessageConnection defaultMessagePort) {
		// Listens only on the connection it was given. Notifications for any other connection are
		// ignored.
		super();
		this.defaultMessagePort = defaultMessagePort;
	}

	/**
	 * Уведомляет слушателя о получении коротких сообщений на установленный для
	 * получения сообщений канал. Тело самого сообщения отображается в консоли
	 * эмулятора телефона.
	 * 
	 * @param connection
	 *            установленный канал;
	 */
	public void notifyIncomingMessage(MessageConnection connection) {
		if (connection == this.defaultMessagePort) {
			// The callback does not receive the message itself. This listener is queued through
			// Run's setEvent, and receive() happens later in run().
			Run.getInstance().setEvent(this);
		}
	}

	/**
	 * Принимает сообщение и выводит его содержимое в консоль.
	 */
	public void run() {
		final PrintStream printer = System.out;
		try {
			Message message;
			// A text message with null text prints a placeholder. A binary message with null data
			// reports 0 bytes. Any other message type is received but prints nothing.
			if ((message = this.defaultMessagePort.receive()) instanceof TextMessage) {
				String text = ((TextMessage) message).getPayloadText();
				printer.println("\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u043b\u043e \u043a\u043e\u0440\u043e\u0442\u043a\u043e\u0435 \u0442\u0435\u043a\u0441\u0442\u043e\u0432\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0441 \u0442\u0435\u043a\u0441\u0442\u043e\u043c: "
						+ (text == null ? "<\u043f\u0443\u0441\u0442\u043e\u0439 \u0442\u0435\u043a\u0441\u0442>" : text));
			} else if (message instanceof BinaryMessage) {
				byte[] payload = ((BinaryMessage) message).getPayloadData();
				printer.println("\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u043b\u043e \u043a\u043e\u0440\u043e\u0442\u043a\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u043f\u0440\u043e\u0438\u0437\u0432\u043e\u043b\u044c\u043d\u043e\u0433\u043e \u0441\u043e\u0434\u0435\u0440\u0436\u0430\u043d\u0438\u044f \u0440\u0430\u0437\u043c\u0435\u0440\u043e\u043c "
						+ (payload == null ? 0 : payload.length) + " \u0431\u0430\u0439\u0442.");
			}
		} catch (IOException reason) {
			// A receive failure is printed and not rethrown, so the event loop that called run()
			// keeps going.
			reason.printStackTrace();
		}
	}
}

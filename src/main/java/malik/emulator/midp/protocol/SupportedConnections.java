package malik.emulator.midp.protocol;

import java.io.IOException;
import malik.emulator.util.QueueOfObjects;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;

import malik.emulator.io.j2me.InboundConnection;
import malik.emulator.io.j2me.VirtualConnectionFactory;
import malik.emulator.midp.protocol.file.ReadOnlyFileConnection;
import malik.emulator.midp.protocol.resource.ReadOnlyResourceConnection;
import malik.emulator.midp.protocol.sms.ClientMessageConnection;
import malik.emulator.midp.protocol.sms.ServerMessageConnection;
import malik.emulator.util.Array;

/**
 * Registry of the connection protocols this emulator can open, plus a worker thread that runs
 * queued connection events one at a time. The events queue is also the lock that guards the
 * inbound connection table.
 */
public class SupportedConnections implements Runnable, VirtualConnectionFactory {
	/**
	 * Порт, используемый по умолчанию для локального прослушивания и приема
	 * входящих сообщений пользователя-сервера. Краткое текстовое сообщение,
	 * посланное на данный порт, отобразится на экране в консоли.
	 */
	public static final int DEFAULT_PORT_FOR_RECEIVE_WIRELESS_MESSAGES = 1200;

	private InboundConnection[] inboundConnections;

	private QueueOfObjects events;

	private URLParser urlParser;

	/**
	 * Конструктор класса.
	 */
	public SupportedConnections() {
		super();
		// Starts with two slots and doubles when full (see checkAndRegisterInboundConnection).
		// Empty slots are null.
		this.inboundConnections = new InboundConnection[2];
		this.events = new QueueOfObjects(16);
		this.urlParser = new URLParser();
		(new Thread(this,
				"\u041e\u0431\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a \u0441\u043e\u0431\u044b\u0442\u0438\u0439 \u043e\u0442 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0439"))
				.start();

		// Fields must be assigned before the worker thread starts, because run() reads events.
		// inboundConnections must exist before the default sms connection registers itself in it.
		openDefaultConnections();
	}

	/**
	 * Осуществляет закрытие соединения.
	 * 
	 * @param connection
	 *            закрываемое соединение;
	 * @throws IOException
	 *             если ошибка ввода/вывода при закрытии соединения
	 */
	public void closeConnection(Connection connection) throws IOException {
		// Only the entry in the inbound table is dropped here. The connection object's own state
		// is not touched. Other connection types are ignored.
		if (connection instanceof InboundConnection) {
			synchronized (this.events) {
				int index;
				// Matching is by identity. A connection that is not in the table, or was already
				// removed, is ignored.
				if ((index = indexOfInboundConnection(connection)) >= 0) {
					this.inboundConnections[index] = null;
				}
			}
		}
	}

	/**
	 * Осуществляет регистрацию соединения в списке обрабатываемых соединений.
	 * 
	 * @param url
	 *            сроковый идентификатор соединения;
	 * @param midlet
	 *            имя класса МИДЛЕТа;
	 * @param filter
	 *            фильтр соединения;
	 * @throws IOException
	 *             если ошибка ввода/вывода при регистрации соединения;
	 * @throws ClassNotFoundException
	 *             если исполняемый код не найден;
	 */
	public void registerConnection(String url, String midlet,
			String filter) throws IOException, ClassNotFoundException {
	}

	/**
	 * Осуществляет аннулирование регистрации соединения.
	 * 
	 * @param url
	 *            сроковый идентификатор соединения;
	 * @return результат проверки наличия зарегистрированного соединения;
	 */
	public boolean unregisterConnection(String url) {
		return false;
	}

	/**
	 * Запрос платформе на обработку указанного адреса.
	 * 
	 * @param url
	 *            адрес;
	 * @return результат запроса;
	 * @throws ConnectionNotFoundException
	 *             если соединение установить не удалось;
	 */
	public boolean platformRequest(String url) throws ConnectionNotFoundException {
		return false;
	}

	/**
	 * Проверка разрешения на отправку или прочтение сообщений.
	 * 
	 * @param permission
	 *            проверяемое разрешение;
	 * @return результат проверки разрешения;
	 */
	public int checkPermission(String permission) {
		return 1;
	}

	/**
	 * Возвращает строковый массив идентификаторов соединений.
	 * 
	 * @param available
	 *            только доступные соединения;
	 * @return строковый массив идентификаторов соединений;
	 */
	public String[] listConnections(boolean available) {
		return null;
	}

	/**
	 * Возвращает содержимое фильтра для соединения.
	 * 
	 * @param url
	 *            сроковый идентификатор соединения;
	 * @return фильтр соединения;
	 */
	public String getFilter(String url) {
		return null;
	}

	/**
	 * Возвращает имя МИДЛЕТа.
	 * 
	 * @param url
	 *            сроковый идентификатор соединения;
	 * @return имя класса МИДЛЕТа;
	 */
	public String getMIDlet(String url) {
		return null;
	}

	/**
	 * Осуществляет открытие соединения.
	 * 
	 * @param url
	 *            сроковый идентификатор соединения;
	 * @param mode
	 *            режим открытия;
	 * @param timeouts
	 *            признак использования таймаутов;
	 * @return созданное соединени;
	 * @throws IOException
	 *             если ошибка ввода/вывода при открытии соединения;
	 */
	public Connection openConnection(String url, int mode, boolean timeouts) throws IOException {
		// The parser is one shared instance, so it is locked while every part is copied into locals
		// after parse(), before another thread can reuse it.
		URLParser urlParser = getURLParser();
		String protocol, userInfo, hostName, path, query;
		int port;
		synchronized (urlParser) {
			urlParser.parse(url);
			protocol = urlParser.getProtocol();
			userInfo = urlParser.getUserInfo();
			hostName = urlParser.getHostName();
			port = urlParser.getPort();
			path = urlParser.getPath();
			query = urlParser.getQuery();
		}
		Connection connection = openConnection(url, protocol, userInfo, hostName, port, path, query, mode,
				timeouts);
		// A port that is already taken makes this throw after the connection has been built.
		if (connection instanceof InboundConnection) {
			checkAndRegisterInboundConnection(protocol, port, (InboundConnection) connection);
		}
		return connection;
	}

	/**
	 * Обрабатывает события из очереди событий соединений.
	 */
	public final void run() {
		QueueOfObjects events = this.events;
		for (;;) {
			waitEvent();
			// A wakeup can arrive with nothing queued, so the loop goes back to waiting.
			if (events.isEmpty()) {
				continue;
			}
			final Runnable event;
			synchronized (events) {
				event = (Runnable) events.peek();
				events.removeTailElement();
			}
			// Every Throwable is caught so that one failing event cannot end the worker loop.
			try {
				event.run();
			} catch (Throwable reason) {
				reason.printStackTrace();
			}
		}
	}

	/**
	 * Добавляет событие в очередь событий соединения для обработки.
	 * 
	 * @param event
	 *            добавленное событие;
	 */
	public final void setEvent(Runnable event) {
		QueueOfObjects events = this.events;
		synchronized (events) {
			events.push(event);
			// notify() is called while holding the same monitor that waitEvent() waits on.
			events.notify();
		}
	}

	/**
	 * Возвращает принимаемое данным эмулятором телефона соединение.
	 * 
	 * @param protocol
	 *            протокол соединения, для разных - разные порты;
	 * @param localPort
	 *            локальный порт для приема входящего соединения.
	 * @return принимающее соединение;
	 */
	public final InboundConnection getInboundConnection(String protocol, int localPort) {
		// A null protocol never matches. Protocols compare case-insensitively, ports exactly.
		if (protocol == null) {
			return null;
		}
		InboundConnection connectionRet = null;
		InboundConnection[] connections = this.inboundConnections;
		for (int i = connections.length; --i >= 0;) {
			String connectionProtocol;
			try {
				InboundConnection connection = connections[i];
				if (connection == null) {
					continue;
				} else if ((connectionProtocol = connection.getProtocol()) != null
						&& protocol.equalsIgnoreCase(connectionProtocol) && localPort == connection.getLocalPort()) {
					connectionRet = connection;
					break;
				}
			} catch (IOException reason) {
				// соединение с ошибкой пропускается
			}
		}
		return connectionRet;
	}

	/**
	 * Открывает соединения, используемые по умолчанию.
	 */
	protected void openDefaultConnections() {
		try {
			// The URL has no host and port 1200, so the sms branch builds a
			// ServerMessageConnection that is registered as inbound. A failure here is printed and
			// does not stop construction.
			MessageConnection connectionMessage = (MessageConnection) openConnection("sms://:"
					+ SupportedConnections.DEFAULT_PORT_FOR_RECEIVE_WIRELESS_MESSAGES, Connector.READ_WRITE, false);
			connectionMessage.setMessageListener(new WirelessMessageDefaultPortListener(connectionMessage));
		} catch (IOException reason) {
			reason.printStackTrace();
		}
	}

	/**
	 * Осуществляет открытие соединения.
	 * 
	 * @param connString
	 *            сроковый идентификатор соединения;
	 * @param protocol
	 *            исходящий протокол;
	 * @param userInfo
	 *            идентификатор пользователя;
	 * @param hostName
	 *            имя хоста;
	 * @param port
	 *            номер порта;
	 * @param path
	 *            путь;
	 * @param query
	 *            запрос;
	 * @param mode
	 *            режим соединения;
	 * @param timeouts
	 *            признак использования таймаутов;
	 * @return соединение;
	 * @throws IOException
	 *             ошибка ввода/вывода;
	 */
	protected Connection openConnection(String connString, String protocol, String userInfo, String hostName, int port,
			String path, String query, int mode, boolean timeouts) throws IOException {
		Connection connection;
		if ("file".equalsIgnoreCase(protocol)) {
			// With MIDP's READ=1, WRITE=2, READ_WRITE=3: READ gives 1 and passes, while WRITE (2)
			// and READ_WRITE (3) are rejected.
			if ((mode & Connector.READ_WRITE) != Connector.READ) {
				throw new IOException("Connector.open: \u043d\u0435\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u043c\u044b\u0439 \u0440\u0435\u0436\u0438\u043c \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u044f (\u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b file).");
			} else if ((userInfo != null && userInfo.length() > 0)
					|| (hostName != null && hostName.length() > 0)
					|| port != -1
					|| (query != null && query.length() > 0)) {
				throw new IllegalArgumentException("Connector.open: \u043d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0439 \u0430\u0434\u0440\u0435\u0441 (\u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b file).");
			} else {
				// An empty or missing path means the root "/".
				if (path == null || path.length() <= 0) {
					path = "/";
				}
				connection = new ReadOnlyFileConnection(connString, path);
			}
		} else if ("resource".equalsIgnoreCase(protocol)) {
			// Same read-only rule as the file protocol.
			if ((mode & Connector.READ_WRITE) != Connector.READ) {
				throw new IOException("Connector.open: \u043d\u0435\u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u043c\u044b\u0439 \u0440\u0435\u0436\u0438\u043c \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u044f (\u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b resource).");
			} else if ((userInfo != null && userInfo.length() > 0)
					|| (hostName != null && hostName.length() > 0)
					|| port != -1
					|| (query != null && query.length() > 0)) {
				throw new IllegalArgumentException("Connector.open: \u043d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0439 \u0430\u0434\u0440\u0435\u0441 (\u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b resource).");
			} else {
				if (path == null || path.length() <= 0) {
					path = "/";
				}
				connection = new ReadOnlyResourceConnection(connString, path);
			}
		} else if ("sms".equalsIgnoreCase(protocol)) {
			// sms addresses may not carry user info, path or query.
			if (((userInfo != null && userInfo.length() > 0)
					|| (path != null && path.length() > 0) || (query != null && query.length() > 0))) {
				throw new IllegalArgumentException("Connector.open: \u043d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0439 \u0430\u0434\u0440\u0435\u0441 (\u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b sms).");
			} else if (hostName != null && hostName.length() > 0) {
				connection = new ClientMessageConnection(connString);
			} else if (port >= 0) {
				connection = new ServerMessageConnection(connString, port);
			} else {
				throw new IllegalArgumentException("Connector.open: \u043d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c\u044b\u0439 \u0430\u0434\u0440\u0435\u0441 (\u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b sms).");
			}
		} else {
			// Protocol names compare case-insensitively. Anything other than file, resource or sms
			// ends here.
			throw new ConnectionNotFoundException("Connector.open: \u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u044b\u0439 \u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b " + protocol);
		}
		return connection;
	}

	/**
	 * Осуществляет проверку зарегистрированных, не занято ли указанное
	 * соединением значение локального порта, и если нет - осуществляет
	 * добавление соединения в список.
	 * 
	 * @param protocol
	 *            протокол;
	 * @param localPort
	 *            локальный порт;
	 * @param connection
	 *            принимающее соединение для указанных протокола и локального
	 *            порта.
	 * @throws IOException
	 *             в случае, когда локальный порт занят.
	 */
	protected final void checkAndRegisterInboundConnection(String protocol, int localPort, InboundConnection connection)
			throws IOException {
		// Null input is ignored silently, not rejected.
		if (protocol == null || connection == null) {
			return;
		}
		boolean isOccupied;
		synchronized (this.events) {
			isOccupied = false;
			InboundConnection[] connections = this.inboundConnections;
			int freeEntryIndex = -1;
			int length = connections.length;
			// The scan runs from the top down, so freeEntryIndex ends at the lowest empty slot. An
			// entry whose getProtocol or getLocalPort throws is logged and counts as neither free
			// nor occupied.
			for (int i = length; --i >= 0;) {
				String connectProtocol;
				try {
					InboundConnection con = connections[i];
					if (con == null) {
						freeEntryIndex = i;
						continue;
					} else if ((connectProtocol = con.getProtocol()) != null
							&& protocol.equalsIgnoreCase(connectProtocol) && localPort == con.getLocalPort()) {
						isOccupied = true;
						break;
					}
				} catch (IOException reason) {
					reason.printStackTrace();
				}
			}
			if (!isOccupied) {
				// No free slot means the table doubles. For example, with length 2 the new table
				// has 4 slots, the old entries are copied to 0..1, and the new connection goes
				// into slot 2.
				if (freeEntryIndex < 0) {
					InboundConnection[] temp = connections;
					connections = new InboundConnection[length << 1];
					this.inboundConnections = connections;
					Array.copy(temp, 0, connections, 0, freeEntryIndex = length);
				}
				connections[freeEntryIndex] = connection;
			}
		}
		// The exception is thrown outside the lock, after the table has been left unchanged.
		if (isOccupied) {
			throw new IOException(
					"Connector.open: \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u044b\u0439 \u043f\u043e\u0440\u0442 " + localPort + " \u043f\u043e \u043f\u0440\u043e\u0442\u043e\u043a\u043e\u043b\u0443 " + protocol + " \u0443\u0436\u0435 \u0437\u0430\u043d\u044f\u0442.");
		}
	}

	/**
	 * Возвращает парсер URL, используемый для парсинга URL.
	 * 
	 * @see URLParser
	 * @return парсер URL;
	 */
	protected final URLParser getURLParser() {
		return this.urlParser;
	}

	/**
	 * Метод ожидания события.
	 */
	private void waitEvent() {
		QueueOfObjects events = this.events;
		synchronized (events) {
			// An interrupt does not end the wait. A queued event is not waited for; otherwise a
			// notify (or a spurious wakeup) leaves this loop.
			while (events.isEmpty()) {
				try {
					events.wait();
					break;
				} catch (InterruptedException reason) {
					// ожидание прервано, продолжим его
					reason.printStackTrace();
				}
			}
		}
	}

	/**
	 * Определяет индекс связанного соединения в списке поддерживаемых.
	 * 
	 * @param connection
	 *            связанное соединение;
	 * @return индекс связанного соединения, либо -1, если соединение не
	 *         найдено.
	 */
	private int indexOfInboundConnection(Connection connection) {
		InboundConnection[] connections = this.inboundConnections;
		for (int i = connections.length; --i >= 0;) {
			// Identity comparison, not equals(). Returns -1 when nothing matches.
			if (connection == connections[i]) {
				return i;
			}
		}
		return -1;
	}
}

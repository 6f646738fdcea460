/*
 * Tests the connections that SupportedConnections provides once it is installed as the factory
 * behind Connector. File and resource URLs are read from a temporary folder set as the cloud file
 * system root. SMS server and client connections deliver text and binary messages, wake listeners,
 * keep order and print messages sent to a number or to port 1200. Other tests cover URLParser,
 * opens running in parallel and the errors each kind of connection raises. registerFactory must
 * run before any test, and each test that uses SMS takes its own server port, so their servers
 * never claim the same one.
 */
package malik.emulator.midp.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import malik.emulator.io.cloud.CloudFileSystem;
import malik.emulator.io.j2me.ImplementationManager;

public class ConnectionsTest {
	private static Path root;

	@BeforeClass
	public static void registerFactory() throws IOException {
		root = Files.createTempDirectory("cloud");
		CloudFileSystem.setRoot(root.toFile());
		ImplementationManager.setConnectionFactory(new SupportedConnections());
	}

	/**
	 * Opens read-only and reads the whole stream. A missing file passes the open and fails here
	 * with IOException, as openingAndReadingFailAsTheFactorySays expects.
	 */
	private static byte[] read(String url) throws IOException {
		return ((InputConnection) Connector.open(url, Connector.READ)).openInputStream().readAllBytes();
	}

	/**
	 * The message must come from newMessage on the same connection: messageConnectionRules shows
	 * that a message made elsewhere is refused with IllegalArgumentException.
	 */
	private static void sendText(MessageConnection client, String address, String text) throws IOException {
		TextMessage message = (TextMessage) client.newMessage("text", address);
		message.setPayloadText(text);
		client.send(message);
	}

	@Test(timeout = 20000)
	public void readsFilesAndResourcesAndDeliversMessages() throws Exception {
		Files.createDirectories(root.resolve("a"));
		Files.write(root.resolve("a/b.txt"), new byte[] { 1, 2, 3 });
		Files.createDirectories(root.resolve("res"));
		Files.write(root.resolve("res/i.bin"), new byte[] { 4, 5 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, read("file:///a/b.txt"));
		assertArrayEquals(new byte[] { 4, 5 }, read("resource:///i.bin"));
		assertEquals("from the suite", new String(read("resource:///suite.txt"), StandardCharsets.UTF_8));

		final MessageConnection server = (MessageConnection) Connector.open("sms://:5000");
		// The listener is called once for each arriving message, so two sends should count this
		// down to zero.
		final CountDownLatch notified = new CountDownLatch(2);
		server.setMessageListener(connection -> notified.countDown());
		final Message[] received = new Message[2];
		// receive blocks, so it runs off the main thread. If it fails, received[0] is left null,
		// and the cast and call at the checks below then fail the test.
		Thread receiver = new Thread(() -> {
			try {
				received[0] = server.receive();
				received[1] = server.receive();
			} catch (IOException e) {
				received[0] = null;
			}
		});
		receiver.start();
		// A client is opened with a number and no port, unlike the server's ":5000".
		MessageConnection client = (MessageConnection) Connector.open("sms://+5550000");
		sendText(client, "sms://:5000", "hello");
		BinaryMessage binary = (BinaryMessage) client.newMessage("binary", "sms://:5000");
		binary.setPayloadData(new byte[] { 7, 8, 9 });
		client.send(binary);
		// The join comes first: once both receives have returned, both messages have arrived, so
		// the listener wait below only checks the notifications.
		receiver.join();
		assertTrue(notified.await(5, TimeUnit.SECONDS));
		assertEquals("hello", ((TextMessage) received[0]).getPayloadText());
		// The server sees the sender as port 1200, not as the client's number +5550000.
		assertEquals("sms://:1200", received[0].getAddress());
		assertArrayEquals(new byte[] { 7, 8, 9 }, ((BinaryMessage) received[1]).getPayloadData());
		assertEquals("sms://:1200", received[1].getAddress());

		// To a number, and to port 1200: the default listener prints both on System.out.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush, so each line printed by the default listener reaches the buffer at once.
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			// No address is given: under the wireless messaging API this takes the connection's
			// own address, the number +5550000.
			TextMessage text = (TextMessage) client.newMessage("text");
			text.setPayloadText("to the console");
			client.send(text);
			BinaryMessage bytes = (BinaryMessage) client.newMessage("binary", "sms://:1200");
			bytes.setPayloadData(new byte[3]);
			client.send(bytes);
			// One line for each message: the text one with its text, then the binary one with its
			// size of 3 bytes.
			String expected = "Приложение отправило короткое текстовое сообщение с текстом: to the console"
					+ System.lineSeparator()
					+ "Приложение отправило короткое сообщение произвольного содержания размером 3 байт."
					+ System.lineSeparator();
			// The default listener prints from another thread, so this polls until the exact
			// output appears; if it never does, the 20 s test timeout ends the wait.
			while (!captured.toString("UTF-8").equals(expected)) {
				Thread.sleep(10);
			}
		} finally {
			// Restored in finally, so a failed wait still leaves the real console for later tests.
			System.setOut(out);
		}
		server.close();
		client.close();
	}

	@Test
	public void urlParserSplitsTheUrlsItIsGiven() {
		URLParser parser = new URLParser();
		parser.parse("http://user@host:8080/p/q?x=1");
		assertEquals("http user host 8080 /p/q x=1", parser.getProtocol() + " " + parser.getUserInfo() + " "
				+ parser.getHostName() + " " + parser.getPort() + " " + parser.getPath() + " " + parser.getQuery());
		parser.parse("file:///a/b.txt");
		// With an empty authority, the user info and query are null, the host name is empty and
		// the port is -1.
		assertEquals("file null  -1 /a/b.txt null", parser.getProtocol() + " " + parser.getUserInfo() + " "
				+ parser.getHostName() + " " + parser.getPort() + " " + parser.getPath() + " " + parser.getQuery());
		parser.parse("sms://+5550000:5000");
		// For sms the number is the host name, ":5000" the port, and the path is empty.
		assertEquals("+5550000 5000 ", parser.getHostName() + " " + parser.getPort() + " " + parser.getPath());
		parser.parse("sms://:1200");
		assertEquals(" 1200 ", parser.getHostName() + " " + parser.getPort() + " " + parser.getPath());
		// Without "//" there is no host; the number ends up as the path.
		parser.parse("sms:+5550000");
		assertNull(parser.getHostName());
		assertEquals("+5550000", parser.getPath());
		// In order, these are: no scheme, an empty scheme, a scheme starting with a digit, a
		// non-numeric port and a negative port. Each must throw IllegalArgumentException.
		for (String bad : new String[] { "a.txt", ":1200", "1sms://:1200", "sms://:12a", "sms://:-1" }) {
			try {
				parser.parse(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	/** Five messages sent while the worker runs the first delivery: each one arrives. */
	@Test(timeout = 20000)
	public void messagesSentInQuickSuccessionAllArrive() throws Exception {
		MessageConnection server = (MessageConnection) Connector.open("sms://:5001");
		final CountDownLatch entered = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		final CountDownLatch arrived = new CountDownLatch(5);
		// The listener blocks on release, so the thread delivering the first message stays inside
		// this call while the other four are sent.
		server.setMessageListener(connection -> {
			entered.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
			}
			arrived.countDown();
		});
		MessageConnection client = (MessageConnection) Connector.open("sms://+5550000");
		sendText(client, "sms://:5001", "0");
		// Proves that delivery of "0" is under way before messages 1 to 4 are sent.
		assertTrue(entered.await(5, TimeUnit.SECONDS));
		for (int i = 1; i < 5; i++) {
			sendText(client, "sms://:5001", Integer.toString(i));
		}
		release.countDown();
		// All five calls must happen; none is lost while the listener was busy.
		assertTrue(arrived.await(5, TimeUnit.SECONDS));
		// receive then gives the messages back in the order they were sent, "0" to "4".
		for (int i = 0; i < 5; i++) {
			assertEquals(Integer.toString(i), ((TextMessage) server.receive()).getPayloadText());
		}
		server.close();
		client.close();
	}

	/** Two threads open connections at once: each gets the parts of its own URL. */
	@Test(timeout = 60000)
	public void connectionsOpenedAtOnceKeepTheirOwnURLs() throws Exception {
		final Throwable[] thrown = new Throwable[1];
		Thread other = new Thread(() -> {
			// The count of 200000 gives the two threads many chances to interleave; the loop stops
			// at the first error.
			for (int i = 0; i < 200000 && thrown[0] == null; i++) {
				try {
					Connector.open("file://host/a.txt", Connector.READ);
					// Reaching this line means the open took a host it should refuse, most likely
					// one where it saw the other thread's URL.
					thrown[0] = new AssertionError("a host accepted");
				} catch (IllegalArgumentException expected) {
				} catch (Throwable e) {
					thrown[0] = e;
				}
			}
		});
		other.start();
		for (int i = 0; i < 200000 && thrown[0] == null; i++) {
			// Opening for reading does not need the file to exist, so this succeeds unless it sees
			// the other thread's host and throws.
			Connector.open("file:///a.txt", Connector.READ);
		}
		other.join();
		assertNull(thrown[0]);
	}

	@Test
	public void openingAndReadingFailAsTheFactorySays() throws IOException {
		try {
			// http has no connection here, which gives ConnectionNotFoundException rather than a
			// plain IOException.
			Connector.open("http://host/");
			fail();
		} catch (ConnectionNotFoundException expected) {
		}
		// Without a mode, Connector asks for READ_WRITE, and both kinds of connection refuse that
		// with IOException.
		for (String url : new String[] { "file:///a.txt", "resource:///a.txt" }) {
			try {
				Connector.open(url);
				fail(url);
			} catch (IOException expected) {
			}
		}
		try {
			// A query in a file URL is refused with IllegalArgumentException even in read mode.
			Connector.open("file:///a.txt?x", Connector.READ);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		for (String url : new String[] { "file:///missing.txt", "resource:///missing.txt" }) {
			try {
				read(url);
				fail(url);
			} catch (IOException expected) {
			}
		}
		// The file exists, so the open and an unclosed read would succeed; the IOException below
		// comes only from the close.
		Files.write(root.resolve("c.txt"), new byte[1]);
		InputConnection file = (InputConnection) Connector.open("file:///c.txt", Connector.READ);
		file.close();
		try {
			file.openInputStream();
			fail();
		} catch (IOException expected) {
		}
	}

	@Test(timeout = 20000)
	public void messageConnectionRules() throws Exception {
		final MessageConnection server = (MessageConnection) Connector.open("sms://:5002");
		try {
			// A second server on a port already held fails with IOException.
			Connector.open("sms://:5002");
			fail("port taken");
		} catch (IOException expected) {
		}
		MessageConnection client = (MessageConnection) Connector.open("sms://+5550000");
		try {
			// A connection opened with a number is a client, and it cannot receive.
			client.receive();
			fail("receive on a client");
		} catch (IOException expected) {
		}
		try {
			// 1025 characters is one too many: the 1024-character send below is accepted, so 1024
			// is the limit.
			sendText(client, "sms://:5002", new String(new char[1025]));
			fail("too long");
		} catch (IllegalArgumentException expected) {
		}
		// Implements TextMessage directly instead of getting it from newMessage, so send must
		// refuse it.
		TextMessage foreign = new TextMessage() {
			public String getAddress() {
				return "sms://:5002";
			}

			public void setAddress(String address) {
			}

			public Date getTimestamp() {
				return null;
			}

			public String getPayloadText() {
				return "";
			}

			public void setPayloadText(String data) {
			}
		};
		try {
			client.send(foreign);
			fail("not made by newMessage");
		} catch (IllegalArgumentException expected) {
		}
		sendText(client, "sms://:5002", new String(new char[1024]));
		assertEquals(1024, ((TextMessage) server.receive()).getPayloadText().length());

		// Closing wakes a blocked receive, frees the port, and closed connections refuse to work.
		final Throwable[] thrown = new Throwable[1];
		Thread receiver = new Thread(() -> {
			try {
				server.receive();
			} catch (Throwable e) {
				thrown[0] = e;
			}
		});
		receiver.start();
		// Waits until the receiver is blocked inside receive. Otherwise close could run first, and
		// receive would then fail for a different reason.
		while (receiver.getState() != Thread.State.WAITING) {
			Thread.sleep(5);
		}
		server.close();
		receiver.join();
		// Closing the server wakes the blocked receive with InterruptedIOException.
		assertTrue(thrown[0] instanceof InterruptedIOException);
		// The same port opens again at once, which shows that close released it.
		Connector.open("sms://:5002").close();
		client.close();
		try {
			// newMessage or send on the closed client must fail with IOException.
			sendText(client, "sms://:5002", "late");
			fail("send on a closed connection");
		} catch (IOException expected) {
		}
	}
}

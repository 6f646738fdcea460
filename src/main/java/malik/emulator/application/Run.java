package malik.emulator.application;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.microedition.lcdui.MIDletProxy;

import malik.emulator.fileformats.text.mapped.AttributableMappedTextDecoder;
import malik.emulator.io.ListeningPrintStream;
import malik.emulator.io.cloud.CloudFileSystem;
import malik.emulator.io.j2me.ImplementationManager;
import malik.emulator.io.j2me.VirtualSystemGUI;
import malik.emulator.media.graphics.RasterCanvas;
import malik.emulator.media.text.RasterFont;
import malik.emulator.midp.SystemGUI;
import malik.emulator.midp.player.SupportedPlayerFormats;
import malik.emulator.midp.protocol.SupportedConnections;
import malik.emulator.user.CustomizedSystemGUI;
import malik.emulator.util.ThreadTerminationListener;
import malik.emulator.util.ThrowableStackTrace;
import malik.emulator.vm.Screen;

/**
 * The run of the emulator: its event thread, which runs the queued events one after another (key
 * events from the device among them), and the end of the run.
 */
public final class Run {
	private static Run instance;

	/**
	 * Starts the emulator: Run SUITE [FOLDER]. SUITE is a MIDlet suite, a JAR or a folder of the
	 * same layout; FOLDER is the emulator's file system (SUITE.fs beside the suite by default). The
	 * suite is put on a class loader together with the emulator's own classes, then the start goes
	 * on through that loader.
	 */
	public static void main(String[] args) throws Exception {
		URL[] urls = { Run.class.getProtectionDomain().getCodeSource().getLocation() };
		if (args.length > 0) {
			urls = new URL[] { urls[0], new File(args[0]).toURI().toURL() };
		}
		ClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
		Thread.currentThread().setContextClassLoader(loader);
		loader.loadClass(Run.class.getName()).getMethod("start", String[].class).invoke(null, (Object) args);
	}

	/** The start proper, in the class loader of the suite; it returns when the run has ended. */
	public static void start(String[] args) throws Exception {
		File suite = args.length > 0 ? new File(args[0]) : null;
		File folder = args.length > 1 ? new File(args[1]) : new File(suite != null ? suite.getPath() + ".fs" : "emulator.fs");
		prepare(folder);
		AttributableMappedTextDecoder descriptor = new AttributableMappedTextDecoder();
		if (suite != null) {
			copySuite(suite, new File(folder, "res"), descriptor);
		}
		MIDletProxy.getInstance().setMIDletDescriptor(descriptor);
		MIDletProxy.getInstance().loadMIDletProperties();
		final Run run = getInstance();
		Screen.setKeyHandler(new Screen.KeyHandler() {
			public void keyEvent(int hostKey, boolean pressed) {
				run.keyEvent(hostKey, pressed);
			}
		});
		ImplementationManager.setPlayerManager(new SupportedPlayerFormats());
		ImplementationManager.setConnectionFactory(new SupportedConnections());
		run.setEvent(new Runnable() {
			public void run() {
				SystemGUI gui = new CustomizedSystemGUI();
				ImplementationManager.setSystemGUI(gui);
				gui.showStartScreen(MIDletProxy.getInstance().getEmulatorScreen());
			}
		});
		run.waitForTermination();
		System.exit(0);
	}

	/**
	 * Sets up what the run needs before a suite: the file system in folder, with the keypad's
	 * picture and buttons in /ui/ unless it has its own; the shipped system properties (those set
	 * already stay); the listening System.out and System.err.
	 */
	public static void prepare(File folder) throws IOException {
		CloudFileSystem.setRoot(folder);
		for (String name : new String[] { "keypad.png", "keypad.dat" }) {
			File file = new File(folder, "ui/" + name);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				try (InputStream in = Run.class.getResourceAsStream("ui/" + name)) {
					Files.copy(in, file.toPath());
				}
			}
		}
		Properties properties = new Properties();
		try (InputStream in = Run.class.getResourceAsStream("system.properties")) {
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		for (String key : properties.stringPropertyNames()) {
			if (System.getProperty(key) == null) {
				System.setProperty(key, properties.getProperty(key));
			}
		}
		System.setOut(new ListeningPrintStream(new FileOutputStream(FileDescriptor.out)));
		System.setErr(new ListeningPrintStream(new FileOutputStream(FileDescriptor.err)));
	}

	/** Copies the suite's files but its classes to the folder, reading its manifest on the way. */
	private static void copySuite(File suite, File folder, AttributableMappedTextDecoder descriptor) throws IOException {
		if (suite.isDirectory()) {
			Path root = suite.toPath();
			try (java.util.stream.Stream<Path> files = Files.walk(root)) {
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					try (InputStream in = Files.newInputStream(file)) {
						copyEntry(root.relativize(file).toString().replace(File.separatorChar, '/'), in, folder, descriptor);
					}
				}
			}
			return;
		}
		try (ZipFile zip = new ZipFile(suite)) {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory()) {
					try (InputStream in = zip.getInputStream(entry)) {
						copyEntry(entry.getName(), in, folder, descriptor);
					}
				}
			}
		}
	}

	private static void copyEntry(String name, InputStream in, File folder, AttributableMappedTextDecoder descriptor) throws IOException {
		if (name.equalsIgnoreCase("META-INF/MANIFEST.MF")) {
			descriptor.loadFromInputStream(in);
		} else if (!name.endsWith(".class")) {
			File file = new File(folder, name);
			file.getParentFile().mkdirs();
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static synchronized Run getInstance() {
		if (instance == null) {
			instance = new Run();
		}
		return instance;
	}

	private final LinkedList<Runnable> events = new LinkedList<Runnable>();
	private final HashMap<Integer, PlayerPCMLoadBlockHandler> pcmHandlers = new HashMap<Integer, PlayerPCMLoadBlockHandler>();
	private final Thread thread;
	private volatile boolean terminated;
	private volatile ThreadTerminationListener threadProxy;

	private Run() {
		// A thread that dies of an exception, a MIDlet's among them, is reported to the thread
		// proxy in the event thread.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				threadDied(t, e);
			}
		});
		thread = new Thread(new Runnable() {
			public void run() {
				loop();
			}
		}, "Run");
		thread.start();
	}

	public void setEvent(Runnable event) {
		synchronized (events) {
			events.addLast(event);
			events.notify();
		}
	}

	/** A key of the host pressed or released in the device's window, as a host key code. */
	public void keyEvent(final int hostKey, final boolean pressed) {
		setEvent(new Runnable() {
			public void run() {
				MIDletProxy.getInstance().hostKeyEvent(hostKey, pressed);
			}
		});
	}

	public void setThreadProxy(ThreadTerminationListener proxy) {
		threadProxy = proxy;
	}

	public void setPlayerPCMLoadBlockHandler(int playerPCMHandle, PlayerPCMLoadBlockHandler handler) {
		synchronized (pcmHandlers) {
			if (handler == null) {
				pcmHandlers.remove(playerPCMHandle);
			} else {
				pcmHandlers.put(playerPCMHandle, handler);
			}
		}
	}

	/** Called by the sound device when a PCM player wants its next block. */
	public void loadPCMBlock(int playerPCMHandle, int blockIndex) {
		PlayerPCMLoadBlockHandler handler;
		synchronized (pcmHandlers) {
			handler = pcmHandlers.get(playerPCMHandle);
		}
		if (handler != null) {
			handler.loadPCMBlock(playerPCMHandle, blockIndex);
		}
	}

	/** Shows a line of status text at the bottom of the screen until the next repaint covers it. */
	public void showMessage(String message) {
		RasterCanvas screen = RasterCanvas.getScreenCanvas();
		RasterFont font = RasterFont.getRasterFontAtIndex(0);
		int width = screen.getWidth(), height = font.getHeight() + 4, top = screen.getHeight() - height;
		screen.fillRect(0, top, width, height, 0, top, width, height, 0x000000, false);
		screen.drawString(0, top, width, height, message, 0, message.length(), 2, top + 2, 0xFFFFFF, font, false, false, false);
		screen.updateScreen();
	}

	/** Ends the run: the system GUI is told, and the event thread stops. */
	public void terminate() {
		synchronized (events) {
			if (terminated) {
				return;
			}
			terminated = true;
			events.notify();
		}
		VirtualSystemGUI gui = ImplementationManager.getSystemGUI();
		if (gui != null) {
			gui.onAppTerminate();
		}
	}

	public boolean isEventThread() {
		return Thread.currentThread() == thread;
	}

	public boolean isTerminated() {
		return terminated;
	}

	/** Waits until the run has ended and the event thread has stopped. */
	public void waitForTermination() throws InterruptedException {
		thread.join();
	}

	private void loop() {
		while (true) {
			Runnable event;
			synchronized (events) {
				while (events.isEmpty() && !terminated) {
					try {
						events.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (terminated) {
					return;
				}
				event = events.removeFirst();
			}
			try {
				event.run();
			} catch (Throwable e) {
				ThrowableStackTrace.print(e);
			}
		}
	}

	private void threadDied(final Thread thread, final Throwable throwable) {
		final ThreadTerminationListener proxy = threadProxy;
		if (proxy == null) {
			ThrowableStackTrace.print(throwable);
			return;
		}
		setEvent(new Runnable() {
			public void run() {
				proxy.threadTerminated(thread, throwable);
			}
		});
	}
}

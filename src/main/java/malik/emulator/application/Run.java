package malik.emulator.application;

import java.util.HashMap;
import java.util.LinkedList;

import javax.microedition.lcdui.MIDletProxy;

import malik.emulator.io.j2me.ImplementationManager;
import malik.emulator.io.j2me.VirtualSystemGUI;
import malik.emulator.media.graphics.RasterCanvas;
import malik.emulator.media.text.RasterFont;
import malik.emulator.util.ThreadTerminationListener;
import malik.emulator.util.ThrowableStackTrace;

/**
 * The run of the emulator: its event thread, which runs the queued events one after another (key
 * events from the device among them), and the end of the run.
 */
public final class Run {
	private static Run instance;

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

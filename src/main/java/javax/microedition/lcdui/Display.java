package javax.microedition.lcdui;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.midlet.MIDlet;

import malik.emulator.application.Run;
import malik.emulator.media.graphics.RasterCanvas;

/**
 * The screen of the device. There are two Display objects over it: the emulator's
 * (MIDletProxy.getEmulatorScreen), whose screens are the system screens, and the MIDlet's
 * (getDisplay). A system screen is shown over the MIDlet's screen until hideSystemScreen; one shown
 * before the MIDlet started (the launch screen) gives way to the MIDlet's first screen. Painting
 * and showing run in the event thread.
 */
public class Display {
	static final int WIDTH = RasterCanvas.getScreenCanvas().getWidth();
	static final int HEIGHT = RasterCanvas.getScreenCanvas().getHeight();

	private static final Display SYSTEM = new Display();
	private static final Display CLIENT = new Display();
	private static final Object LOCK = new Object();
	private static final Object PAINTING = new Object();
	private static final Timer TIMER = new Timer("Display", true);
	/** Repaint period of a ticker, in milliseconds. */
	private static final int TICKER_PERIOD = 100;

	private static Displayable systemScreen;
	private static Displayable clientScreen;
	/** The screen shown, as the event thread last saw it. */
	private static Displayable shown;
	private static boolean clientStarted;
	private static boolean overlay;
	private static boolean paintPosted;
	private static long lastPaint;
	private static Graphics graphics;
	/** The screen each key held down was pressed on. */
	private static final HashMap<Integer, Displayable> KEYS_DOWN = new HashMap<Integer, Displayable>();

	private static final Runnable PAINT = new Runnable() {
		public void run() {
			paint();
		}
	};

	public static Display getDisplay(MIDlet midlet) {
		if (midlet == null) {
			throw new NullPointerException("Display.getDisplay: параметр midlet равен нулевой ссылке.");
		}
		return CLIENT;
	}

	static Display getEmulatorScreen() {
		return SYSTEM;
	}

	/** From now on a system screen shown stays over the MIDlet's until it is hidden. */
	static void setClientStarted() {
		synchronized (LOCK) {
			clientStarted = true;
		}
	}

	private Display() {
	}

	public void setCurrent(Displayable displayable) {
		if (displayable == null) {
			return;
		}
		synchronized (LOCK) {
			if (this == CLIENT) {
				clientScreen = displayable;
				if (!overlay) {
					systemScreen = null;
				}
			} else {
				systemScreen = displayable;
				overlay = clientStarted;
			}
		}
		update();
	}

	public Displayable getCurrent() {
		synchronized (LOCK) {
			return this == CLIENT ? clientScreen : getVisible();
		}
	}

	/** Takes the system screen away, showing the MIDlet's screen again. */
	public void hideSystemScreen() {
		synchronized (LOCK) {
			systemScreen = null;
		}
		update();
	}

	public boolean isClientInForeground() {
		synchronized (LOCK) {
			return clientStarted && systemScreen == null;
		}
	}

	private static Displayable getVisible() {
		return systemScreen != null ? systemScreen : clientScreen;
	}

	static boolean isShown(Displayable displayable) {
		synchronized (LOCK) {
			return displayable != null && displayable == getVisible();
		}
	}

	/** Brings the screen to show up to date, telling the one hidden and the one shown. */
	private static void update() {
		Run.getInstance().setEvent(new Runnable() {
			public void run() {
				Displayable visible, old;
				synchronized (LOCK) {
					visible = getVisible();
					if ((old = shown) == visible) {
						return;
					}
					shown = visible;
				}
				if (old != null) {
					old.hideNotify();
				}
				if (visible != null) {
					visible.showNotify();
				}
				paint();
			}
		});
	}

	/** Asks for the screen to be painted again if displayable is the one shown. */
	static void repaint(Displayable displayable) {
		if (isShown(displayable)) {
			postPaint(0L);
		}
	}

	/**
	 * Posts a paint to the event thread unless one is waiting, no sooner than delay milliseconds
	 * from now.
	 */
	static void postPaint(long delay) {
		synchronized (LOCK) {
			if (paintPosted) {
				return;
			}
			paintPosted = true;
		}
		if (delay <= 0L) {
			Run.getInstance().setEvent(PAINT);
		} else {
			TIMER.schedule(new TimerTask() {
				public void run() {
					Run.getInstance().setEvent(PAINT);
				}
			}, delay);
		}
	}

	/** Paints the screen shown now; one paint at a time. */
	static void paint() {
		Displayable d;
		synchronized (LOCK) {
			paintPosted = false;
			d = shown;
			lastPaint = System.currentTimeMillis();
		}
		if (d == null) {
			return;
		}
		synchronized (PAINTING) {
			RasterCanvas screen = RasterCanvas.getScreenCanvas();
			if (graphics == null) {
				graphics = new Graphics(screen);
			}
			d.paintScreen(graphics);
			screen.updateScreen();
		}
		if (d.getTickerHeight() > 0) {
			postPaint(TICKER_PERIOD);
		}
	}

	/** Paints now what is waiting to be painted; outside the event thread, waits for it. */
	static void serviceRepaints() {
		Run run = Run.getInstance();
		if (run.isEventThread()) {
			boolean posted;
			synchronized (LOCK) {
				posted = paintPosted;
			}
			if (posted) {
				paint();
			}
			return;
		}
		final Object done = new Object();
		synchronized (done) {
			run.setEvent(new Runnable() {
				public void run() {
					synchronized (done) {
						done.notify();
					}
				}
			});
			try {
				done.wait(1000L);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	static long getLastPaint() {
		synchronized (LOCK) {
			return lastPaint;
		}
	}

	/**
	 * Sends a key of the device to the screen shown; in the event thread. A key goes on to the
	 * screen that got its press until it is released.
	 */
	static void keyEvent(int deviceKey, int hostKey, int type) {
		Displayable d;
		synchronized (LOCK) {
			d = shown;
		}
		if (type == Displayable.KEY_PRESSED) {
			KEYS_DOWN.put(hostKey, d);
		} else if ((type == Displayable.KEY_RELEASED ? KEYS_DOWN.remove(hostKey) : KEYS_DOWN.get(hostKey)) != d) {
			return;
		}
		if (d != null) {
			d.keyEvent(deviceKey, hostKey, type);
		}
	}
}

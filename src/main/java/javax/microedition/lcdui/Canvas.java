package javax.microedition.lcdui;

/**
 * A screen the MIDlet paints itself, getting the keys of the device as key codes. Without
 * commands the soft keys come to it as keys too. Repaints come no more often than the maximum
 * frequency allows, and keyRepeated only while the key repeat flag is on.
 */
public abstract class Canvas extends Displayable {
	protected Canvas() {
		this(false, null, null, null, null, null, false);
	}

	public Canvas(boolean fullScreen, String title, Ticker ticker, Command[] commands, Command defaultCommand, CommandListener listener, boolean suppressKeyEvents) {
		super(fullScreen, title, ticker, commands, defaultCommand, listener);
	}

	protected abstract void paint(Graphics g);

	protected void keyPressed(int keyCode) {
	}

	protected void keyRepeated(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	/**
	 * Asks for a paint: in the event queue's order, or, without the serialized repaint flag, at
	 * once in the calling thread.
	 */
	public final void repaint() {
		if (isShown()) {
			MIDletProxy proxy = MIDletProxy.getInstance();
			long delay = Display.getLastPaint() + 1000L / proxy.getMaximumFrequency() - System.currentTimeMillis();
			if (proxy.isSerializeRepaint() || delay > 0L) {
				Display.postPaint(delay);
			} else {
				Display.paint();
			}
		}
	}

	public final void serviceRepaints() {
		Display.serviceRepaints();
	}

	void paintClientArea(Graphics g, int width, int height) {
		paint(g);
	}

	void keyEvent(int deviceKey, int hostKey, int type) {
		if (getBarCommands().length == 0) {
			clientKeyEvent(deviceKey, hostKey, type);
		} else {
			super.keyEvent(deviceKey, hostKey, type);
		}
	}

	void clientKeyEvent(int deviceKey, int hostKey, int type) {
		if (deviceKey == 0) {
			return;
		}
		MIDletProxy proxy = MIDletProxy.getInstance();
		int keyCode = proxy.getKeyCodeFor(deviceKey);
		if (type == KEY_PRESSED) {
			keyPressed(keyCode);
		} else if (type == KEY_RELEASED) {
			keyReleased(keyCode);
		} else if (proxy.isKeyRepeatedEvent()) {
			keyRepeated(keyCode);
		}
	}
}

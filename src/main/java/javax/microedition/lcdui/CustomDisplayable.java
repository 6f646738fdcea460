package javax.microedition.lcdui;

import malik.emulator.application.Run;
import malik.emulator.media.graphics.RasterCanvas;

/**
 * A screen that paints its title, client area and command bar itself and gets the keys as host
 * key codes. The bar holds three commands: the first at the left soft key, the default one in the
 * middle, the second at the right soft key; a soft key fires its command when released.
 */
public abstract class CustomDisplayable extends Displayable {
	private final Object monitor = new Object();
	private Graphics clientGraphics;
	private int clientGraphicsTop = -1;
	/** The bar position (0 left, 2 right) of the soft key held down, or -1. */
	private int pressedCommand = -1;

	public CustomDisplayable(boolean fullScreen, String title, Ticker ticker, Command[] commands, Command defaultCommand, CommandListener listener) {
		super(fullScreen, title, ticker, commands, defaultCommand, listener);
	}

	protected abstract void paintTitle(Graphics g, int width, int height, String title);

	protected abstract void paintClient(Graphics g, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight);

	protected abstract void paintCommands(Graphics g, int width, int height, Command[] commands, int pressedCommandIndex, Font defaultCommandFont);

	protected void onShow() {
	}

	protected void onSizeChanged(int width, int height) {
		invalidate();
	}

	protected void onCommandAction(Command command) {
		fireCommand(command);
	}

	protected void onKeyPressed(int keyCode, int gameAction) {
		int position = getSoftKeyPosition(keyCode);
		if (position >= 0) {
			pressedCommand = position;
			invalidate();
		}
	}

	protected void onKeyRepeated(int keyCode, int gameAction) {
	}

	protected void onKeyReleased(int keyCode) {
		int position = getSoftKeyPosition(keyCode);
		if (position >= 0 && position == pressedCommand) {
			pressedCommand = -1;
			invalidate();
			Command command = getLayoutCommands()[position];
			if (command != null) {
				onCommandAction(command);
			}
		}
	}

	/** True for the host keys this class handles itself: those used as the soft keys. */
	protected boolean keyHandling(int keyCode) {
		return getSoftKeyPosition(keyCode) >= 0;
	}

	/** Has onCommandAction called with command in the event thread. */
	protected void setEventCommandAction(final Command command) {
		Run.getInstance().setEvent(new Runnable() {
			public void run() {
				onCommandAction(command);
			}
		});
	}

	/** Has onSizeChanged called in the event thread. */
	protected void setEventSizeChanged() {
		Run.getInstance().setEvent(new Runnable() {
			public void run() {
				onSizeChanged(getWidth(), getHeight());
			}
		});
	}

	public void repaint() {
		invalidate();
	}

	/** Asks for a part to be painted again: 1 the title, 4 the client area; all is painted. */
	public void repaint(int parts) {
		invalidate();
	}

	public void serviceRepaints() {
		Display.serviceRepaints();
	}

	protected Object getMonitor() {
		return monitor;
	}

	/** A Graphics for the client area, its origin at the area's top left corner. */
	protected Graphics getClientGraphics() {
		int top = getClientTop();
		if (clientGraphics == null || clientGraphicsTop != top) {
			clientGraphics = new Graphics(RasterCanvas.getScreenCanvas().subcanvas(0, top, getWidth(), getHeight()));
			clientGraphicsTop = top;
		}
		return clientGraphics;
	}

	private static int getDeviceKey(int hostKey) {
		return MIDletProxy.getInstance().getDeviceKey(hostKey);
	}

	private int getSoftKeyPosition(int hostKey) {
		int deviceKey = getDeviceKey(hostKey);
		return deviceKey == DEVICE_LEFT_SOFT ? 0 : deviceKey == DEVICE_RIGHT_SOFT ? 2 : -1;
	}

	/** The left, default and right commands of the bar. */
	private Command[] getLayoutCommands() {
		Command[] bar = getBarCommands();
		Command[] result = new Command[3];
		int i = 0;
		if (defaultCommand != null) {
			result[1] = bar[i++];
		}
		result[0] = i < bar.length ? bar[i++] : null;
		result[2] = i < bar.length ? bar[i] : null;
		return result;
	}

	void showNotify() {
		onShow();
	}

	void paintTitleBar(Graphics g, int width, int height) {
		paintTitle(g, width, height, getTitle());
	}

	void paintClientArea(Graphics g, int width, int height) {
		paintClient(g, width, height, 0, 0, width, height);
	}

	void paintBar(Graphics g, int width, int height) {
		paintCommands(g, width, height, getLayoutCommands(), pressedCommand, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
	}

	void keyEvent(int deviceKey, int hostKey, int type) {
		int deviceAction = getDeviceKey(hostKey);
		int gameAction = deviceAction == DEVICE_UP ? 1 : deviceAction == DEVICE_DOWN ? 6 : deviceAction == DEVICE_LEFT ? 2 : deviceAction == DEVICE_RIGHT ? 5 : deviceAction == DEVICE_SELECT ? 8 : 0;
		if (type == KEY_PRESSED) {
			onKeyPressed(hostKey, gameAction);
		} else if (type == KEY_REPEATED) {
			onKeyRepeated(hostKey, gameAction);
		} else {
			onKeyReleased(hostKey);
		}
	}
}

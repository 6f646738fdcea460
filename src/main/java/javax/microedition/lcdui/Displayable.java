package javax.microedition.lcdui;

import java.util.ArrayList;

/**
 * A screen: an optional title and ticker line at the top, the client area, and a bar at the
 * bottom with the commands. The left soft key fires the first command; the right soft key fires
 * the second, or opens a list of the rest when there are more.
 */
public abstract class Displayable {
	static final int KEY_PRESSED = 0;
	static final int KEY_REPEATED = 1;
	static final int KEY_RELEASED = 2;

	static final int DEVICE_UP = 38;
	static final int DEVICE_DOWN = 36;
	static final int DEVICE_LEFT = 40;
	static final int DEVICE_RIGHT = 41;
	static final int DEVICE_SELECT = 43;
	static final int DEVICE_LEFT_SOFT = 37;
	static final int DEVICE_RIGHT_SOFT = 39;

	static final int TEXT = 0x000000;
	static final int BACKGROUND = 0xFFFFFF;
	static final int MARK = 0x000080;
	static final int MARKED_TEXT = 0xFFFFFF;
	static final int BAR = 0xC0C0C0;

	private static final Command MENU = new Command("Меню", Command.SCREEN, 0);

	final boolean fullScreen;
	private String title;
	private Ticker ticker;
	private final ArrayList<Command> commands = new ArrayList<Command>();
	Command defaultCommand;
	CommandListener listener;
	/** The highlighted entry of the open command list, or -1 while it is closed. */
	private int menuIndex = -1;

	Displayable(boolean fullScreen, String title, Ticker ticker, Command[] commands, Command defaultCommand, CommandListener listener) {
		this.fullScreen = fullScreen;
		this.title = title;
		this.ticker = ticker;
		this.defaultCommand = defaultCommand;
		this.listener = listener;
		for (int i = 0; commands != null && i < commands.length; i++) {
			insertCommand(commands[i]);
		}
	}

	public void addCommand(Command command) {
		insertCommand(command);
		invalidate();
	}

	private void insertCommand(Command command) {
		if (command == null) {
			throw new NullPointerException("Displayable.addCommand: параметр command равен нулевой ссылке.");
		}
		synchronized (commands) {
			if (command == defaultCommand || commands.contains(command)) {
				return;
			}
			// Kept in order of priority, a lower value first; equal ones in the order added.
			int i = commands.size();
			while (i > 0 && commands.get(i - 1).getPriority() > command.getPriority()) {
				i--;
			}
			commands.add(i, command);
		}
	}

	public void removeCommand(Command command) {
		synchronized (commands) {
			commands.remove(command);
		}
		invalidate();
	}

	public void setCommandListener(CommandListener listener) {
		this.listener = listener;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		invalidate();
	}

	public Ticker getTicker() {
		return ticker;
	}

	public void setTicker(Ticker ticker) {
		this.ticker = ticker;
		invalidate();
	}

	/** Width of the client area. */
	public int getWidth() {
		return Display.WIDTH;
	}

	/** Height of the client area. */
	public int getHeight() {
		return Display.HEIGHT - getClientTop() - getBarHeight();
	}

	public boolean isShown() {
		return Display.isShown(this);
	}

	static Font getSmallFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	int getTitleHeight() {
		return fullScreen || title == null ? 0 : getSmallFont().getHeight() + 2;
	}

	int getTickerHeight() {
		return fullScreen || ticker == null ? 0 : getSmallFont().getHeight() + 2;
	}

	int getBarHeight() {
		return fullScreen ? 0 : getSmallFont().getHeight() + 4;
	}

	final int getClientTop() {
		return getTitleHeight() + getTickerHeight();
	}

	/** The commands of the bar: the default command, then the others by priority. */
	final Command[] getBarCommands() {
		synchronized (commands) {
			ArrayList<Command> result = new ArrayList<Command>(commands);
			if (defaultCommand != null) {
				result.add(0, defaultCommand);
			}
			return result.toArray(new Command[result.size()]);
		}
	}

	final void invalidate() {
		Display.repaint(this);
	}

	void showNotify() {
	}

	void hideNotify() {
		menuIndex = -1;
	}

	/** Paints the whole screen; the Display calls it in the event thread. */
	void paintScreen(Graphics g) {
		int width = Display.WIDTH, top = 0, h;
		if ((h = getTitleHeight()) > 0) {
			g.reset();
			g.setClip(0, 0, width, h);
			paintTitleBar(g, width, h);
			top += h;
		}
		if ((h = getTickerHeight()) > 0) {
			g.reset();
			g.translate(0, top);
			g.setClip(0, 0, width, h);
			paintTicker(g, width, h);
			top += h;
		}
		g.reset();
		g.translate(0, top);
		g.setClip(0, 0, width, h = getHeight());
		paintClientArea(g, width, h);
		if (menuIndex >= 0) {
			paintMenu(g, width, h);
		}
		if ((h = getBarHeight()) > 0) {
			g.reset();
			g.translate(0, Display.HEIGHT - h);
			g.setClip(0, 0, width, h);
			paintBar(g, width, h);
		}
	}

	void paintTitleBar(Graphics g, int width, int height) {
		g.setColor(MARK);
		g.fillRect(0, 0, width, height);
		g.setColor(MARKED_TEXT);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.drawString(title, 2, 1, Graphics.TOP | Graphics.LEFT);
	}

	private void paintTicker(Graphics g, int width, int height) {
		Font font = getSmallFont();
		String text = ticker.getString();
		int span = font.stringWidth(text) + width;
		g.setColor(BAR);
		g.fillRect(0, 0, width, height);
		g.setColor(TEXT);
		g.setFont(font);
		// The text runs leftwards at 40 pixels a second, coming in at the right edge.
		g.drawString(text, width - (int) (System.currentTimeMillis() / 25 % span), 1, Graphics.TOP | Graphics.LEFT);
	}

	void paintBar(Graphics g, int width, int height) {
		Command[] bar = getBarCommands();
		Font font = getSmallFont();
		g.setColor(BAR);
		g.fillRect(0, 0, width, height);
		g.setColor(TEXT);
		g.setFont(font);
		if (bar.length > 0) {
			g.drawString(bar[0].getTruncatedLabel(font, width / 2 - 4), 2, 2, Graphics.TOP | Graphics.LEFT);
		}
		if (bar.length > 1) {
			Command right = bar.length == 2 ? bar[1] : MENU;
			g.drawString(right.getTruncatedLabel(font, width / 2 - 4), width - 2, 2, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/** The list of the commands past the first, over the bottom of the client area. */
	private void paintMenu(Graphics g, int width, int height) {
		Command[] bar = getBarCommands();
		Font font = getSmallFont();
		int line = font.getHeight() + 2, count = bar.length - 1, top = height - count * line;
		g.setFont(font);
		for (int i = 0; i < count; i++) {
			boolean marked = i == menuIndex;
			g.setColor(marked ? MARK : BAR);
			g.fillRect(0, top + i * line, width, line);
			g.setColor(marked ? MARKED_TEXT : TEXT);
			g.drawString(bar[i + 1].getLabel(), 4, top + i * line + 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	abstract void paintClientArea(Graphics g, int width, int height);

	/**
	 * A key of the device: its device key (0 for a host key that is none) and host key code. The
	 * soft keys work the command bar; the rest go to the client area.
	 */
	void keyEvent(int deviceKey, int hostKey, int type) {
		Command[] bar = getBarCommands();
		if (menuIndex >= 0) {
			if (type != KEY_RELEASED) {
				if (deviceKey == DEVICE_UP || deviceKey == DEVICE_DOWN) {
					menuIndex = (menuIndex + (deviceKey == DEVICE_UP ? bar.length - 2 : 1)) % (bar.length - 1);
				} else if (deviceKey == DEVICE_SELECT || deviceKey == DEVICE_LEFT_SOFT) {
					Command command = bar[menuIndex + 1];
					menuIndex = -1;
					fireCommand(command);
				} else if (deviceKey == DEVICE_RIGHT_SOFT) {
					menuIndex = -1;
				}
				invalidate();
			}
			return;
		}
		if ((deviceKey == DEVICE_LEFT_SOFT || deviceKey == DEVICE_RIGHT_SOFT) && bar.length > 0) {
			if (type == KEY_PRESSED) {
				if (deviceKey == DEVICE_LEFT_SOFT) {
					fireCommand(bar[0]);
				} else if (bar.length == 2) {
					fireCommand(bar[1]);
				} else if (bar.length > 2) {
					menuIndex = 0;
					invalidate();
				}
			}
			return;
		}
		clientKeyEvent(deviceKey, hostKey, type);
	}

	void clientKeyEvent(int deviceKey, int hostKey, int type) {
	}

	void fireCommand(Command command) {
		CommandListener l;
		if ((l = listener) != null) {
			l.commandAction(command, this);
		}
	}
}

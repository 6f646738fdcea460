package javax.microedition.lcdui;

import java.util.ArrayList;

/**
 * An item of a Form: its label on a line of its own, then its content, one item under another.
 * Subclasses give the content's height, paint it and take the keys while the item is focused.
 */
public abstract class Item {
	public static final int LAYOUT_DEFAULT = 0;
	public static final int LAYOUT_CENTER = 3;
	public static final int LAYOUT_NEWLINE_AFTER = 0x200;
	public static final int PLAIN = 0;
	public static final int BUTTON = 2;

	private String label;
	private int layout;
	private int preferredWidth = -1;
	private int preferredHeight = -1;
	private final ArrayList<Command> commands = new ArrayList<Command>();
	private Command defaultCommand;
	private ItemCommandListener commandListener;
	/** The form or alert that shows this item. */
	Displayable owner;

	Item(int layout, int preferredWidth, int preferredHeight, String label, Command[] commands, Command defaultCommand, ItemCommandListener listener) {
		this.layout = layout;
		this.preferredWidth = preferredWidth;
		this.preferredHeight = preferredHeight;
		this.label = label;
		this.defaultCommand = defaultCommand;
		this.commandListener = listener;
		for (int i = 0; commands != null && i < commands.length; i++) {
			this.commands.add(commands[i]);
		}
	}

	/** For the emulator's own items outside this package. */
	protected Item(int layout, String label) {
		this(layout, -1, -1, label, null, null, null);
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public int getLayout() {
		return layout;
	}

	public void setLayout(int layout) {
		this.layout = layout;
		invalidate();
	}

	public void setPreferredSize(int width, int height) {
		preferredWidth = width;
		preferredHeight = height;
		invalidate();
	}

	public void setDefaultCommand(Command command) {
		defaultCommand = command;
	}

	public void setItemCommandListener(ItemCommandListener listener) {
		commandListener = listener;
	}

	/** Asks the form showing this item to paint it again. */
	protected final void invalidate() {
		Displayable displayable;
		if ((displayable = owner) != null) {
			displayable.invalidate();
		}
	}

	/** Tells the form's ItemStateListener that the user changed this item. */
	protected final void notifyStateChanged() {
		Displayable form;
		if ((form = owner) instanceof Form) {
			((Form) form).itemStateChanged(this);
		}
	}

	/** Height of the content for the given width. */
	protected abstract int getContentHeight(int width);

	protected abstract void paintContent(Graphics g, int width, int height, boolean focused);

	/**
	 * A device key (with its host key code) pressed, repeated or released while the item is
	 * focused; true when the item used it. Select fires the default command.
	 */
	protected boolean handleKey(int deviceKey, int hostKey, boolean released) {
		Command command;
		ItemCommandListener listener;
		if (deviceKey == Displayable.DEVICE_SELECT && (command = defaultCommand) != null && (listener = commandListener) != null) {
			if (!released) {
				listener.commandAction(command, this);
			}
			return true;
		}
		return false;
	}

	private static Font getLabelFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	final int getHeight(int width) {
		int result = label == null ? 0 : wrap(label, getLabelFont(), width - 4).length * getLabelFont().getHeight();
		return result + Math.max(getContentHeight(width), preferredHeight);
	}

	final void paint(Graphics g, int width, boolean focused) {
		int top = 0;
		if (label != null) {
			Font font = getLabelFont();
			g.setColor(focused ? Displayable.MARK : Displayable.TEXT);
			g.setFont(font);
			String[] lines = wrap(label, font, width - 4);
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], 2, top, Graphics.TOP | Graphics.LEFT);
				top += font.getHeight();
			}
		}
		g.translate(0, top);
		paintContent(g, width, getContentHeight(width), focused);
		g.translate(0, -top);
	}

	/** Breaks text into lines that fit width in font, at spaces where it can and at line ends. */
	static String[] wrap(String text, Font font, int width) {
		ArrayList<String> lines = new ArrayList<String>();
		int start = 0, length = text.length();
		while (start < length) {
			int end = start, space = -1;
			while (end < length && text.charAt(end) != '\n' && font.stringWidth(text.substring(start, end + 1)) <= width) {
				if (text.charAt(end) == ' ') {
					space = end;
				}
				end++;
			}
			if (end < length && text.charAt(end) != '\n' && space > start) {
				end = space;
			}
			if (end == start && text.charAt(end) != '\n') {
				end++;
			}
			lines.add(text.substring(start, end));
			start = end < length && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
		}
		return lines.toArray(new String[lines.size()]);
	}
}

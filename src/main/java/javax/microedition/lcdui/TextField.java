/*
 * Keeps the text in a StringBuffer never longer than maxSize: setString cuts to that limit,
 * paintContent draws one small-font line with an underscore as caret when focused, and handleKey
 * edits the end of the text. Keys that are neither typed characters nor Backspace go on to Item's
 * own handling.
 */
package javax.microedition.lcdui;

/**
 * A line of text in a box. Typed characters (host codes 0x10000 and up carry them) are added at
 * the end, the host's Backspace takes the last one away; a NUMERIC field takes digits and a
 * leading minus only.
 */
public class TextField extends Item implements Input {
	public static final int ANY = 0;
	public static final int NUMERIC = 2;

	private static final int BACKSPACE = 0x08;

	private final StringBuffer text = new StringBuffer();
	private final int maxSize;
	private final int constraints;

	public TextField(String label, String text, int maxSize, int constraints) {
		this(LAYOUT_DEFAULT, -1, label, null, null, null, text, maxSize, constraints);
	}

	public TextField(int layout, int preferredWidth, String label, Command[] commands, Command defaultCommand, ItemCommandListener listener, String text, int maxSize, int constraints) {
		super(layout, preferredWidth, -1, label, commands, defaultCommand, listener);
		// A non-positive maxSize would leave room for no character, so it is rejected before any
		// text is stored.
		if (maxSize <= 0) {
			throw new IllegalArgumentException("TextField: параметр maxSize может быть только положительным.");
		}
		this.maxSize = maxSize;
		this.constraints = constraints;
		setString(text);
	}

	public String getString() {
		return text.toString();
	}

	public void setString(String string) {
		text.setLength(0);
		if (string != null) {
			// Longer text is cut, not refused: with maxSize 5, "abcdefg" is stored as "abcde".
			text.append(string, 0, Math.min(string.length(), maxSize));
		}
		invalidate();
	}

	protected int getContentHeight(int width) {
		// One small-font line plus 6 for the box and padding, whatever the width.
		return Displayable.getSmallFont().getHeight() + 6;
	}

	protected void paintContent(Graphics g, int width, int height, boolean focused) {
		g.setColor(Displayable.BACKGROUND);
		g.fillRect(2, 1, width - 4, height - 2);
		g.setColor(focused ? Displayable.MARK : Displayable.TEXT);
		g.drawRoundRect(2, 1, width - 5, height - 3, 2, 2);
		g.setColor(Displayable.TEXT);
		g.setFont(Displayable.getSmallFont());
		g.drawString(focused ? text + "_" : text.toString(), 5, 3, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Typed characters and Backspace are consumed even on release or when they change nothing, so
	 * they never reach Item's handling.
	 */
	protected boolean handleKey(int deviceKey, int hostKey, boolean released) {
		if (hostKey >= 0x10000 || hostKey == BACKSPACE) {
			if (!released) {
				int length = text.length();
				// The character is the low 16 bits of the host code; 0x10041 gives 'A'.
				char c = (char) hostKey;
				if (hostKey == BACKSPACE) {
					if (length > 0) {
						text.setLength(length - 1);
					}
				} else if (((constraints & 0xFFFF) != NUMERIC || c >= '0' && c <= '9' || c == '-' && length == 0) && length < maxSize) {
					text.append(c);
				}
				// Listeners are told only when the length moved, so Backspace on an empty field or
				// a refused character fires nothing.
				if (text.length() != length) {
					invalidate();
					notifyStateChanged();
				}
			}
			return true;
		}
		return super.handleKey(deviceKey, hostKey, released);
	}
}

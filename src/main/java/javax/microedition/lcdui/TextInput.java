package javax.microedition.lcdui;

/**
 * A line of text being typed, with a caret. It takes host key codes: typed characters (codes
 * 0x10000 and up carry them) go in at the caret, Backspace and Delete take one out, Home and End
 * move the caret.
 */
public class TextInput {
	private static final int BACKSPACE = 0x08;
	private static final int DELETE = 0x2E;
	private static final int HOME = 0x24;
	private static final int END = 0x23;

	private char[] chars;
	private int length;
	private int caret;
	private boolean changed;
	private final int maxSize;

	/**
	 * @param capacity the room of the buffer getChars returns; it is at least one character more
	 * than maxSize.
	 */
	public TextInput(String text, int maxSize, int constraints, int capacity) {
		this.maxSize = maxSize;
		chars = new char[Math.max(capacity, maxSize) + 1];
		setString(text);
	}

	public void setString(String text) {
		length = text == null ? 0 : Math.min(text.length(), maxSize);
		if (text != null) {
			text.getChars(0, length, chars, 0);
		}
		caret = length;
	}

	public void clear() {
		setString(null);
	}

	/** The buffer itself: its first getLength characters are the text. */
	public char[] getChars() {
		return chars;
	}

	public int getLength() {
		return length;
	}

	public void setCaretPosition(int position) {
		caret = Math.max(0, Math.min(position, length));
	}

	/** Whether the last key pressed changed the text or the caret. */
	public boolean isChanged() {
		return changed;
	}

	public void keyPressed(int keyCode, int gameAction) {
		int oldLength = length, oldCaret = caret;
		if (keyCode >= 0x10000) {
			if (length < maxSize) {
				System.arraycopy(chars, caret, chars, caret + 1, length - caret);
				chars[caret++] = (char) keyCode;
				length++;
			}
		} else if (keyCode == BACKSPACE && caret > 0) {
			System.arraycopy(chars, caret, chars, caret - 1, length - caret);
			caret--;
			length--;
		} else if (keyCode == DELETE && caret < length) {
			System.arraycopy(chars, caret + 1, chars, caret, length - caret - 1);
			length--;
		} else if (keyCode == HOME) {
			caret = 0;
		} else if (keyCode == END) {
			caret = length;
		}
		changed = length != oldLength || caret != oldCaret;
	}

	public void keyReleased(int keyCode) {
	}
}

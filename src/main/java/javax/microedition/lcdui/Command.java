/*
 * Holds a command's label, type and priority, fixed at construction, and makes a version of the
 * label cut to fit a given pixel width.
 */
package javax.microedition.lcdui;

public class Command {
	public static final int SCREEN = 1;
	public static final int BACK = 2;
	public static final int CANCEL = 3;
	public static final int OK = 4;
	public static final int EXIT = 7;

	private final String label;
	private final int commandType;
	private final int priority;

	public Command(String label, int commandType, int priority) {
		if (label == null) {
			throw new NullPointerException("Command: параметр label равен нулевой ссылке.");
		}
		// Any type from 1 to 8 is accepted, including values that have no constant here.
		if (commandType < SCREEN || commandType > 8) {
			throw new IllegalArgumentException("Command: недопустимое значение параметра commandType.");
		}
		this.label = label;
		this.commandType = commandType;
		this.priority = priority;
	}

	public String getLabel() {
		return label;
	}

	public int getCommandType() {
		return commandType;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * The label, cut and ended with "…" where it is wider than width pixels in font.
	 */
	public String getTruncatedLabel(Font font, int width) {
		String result = label;
		if (font.stringWidth(result) <= width) {
			return result;
		}
		int length = result.length();
		// Drops one character at a time until the prefix plus "…" fits; if even "…" alone is too
		// wide, the loop stops at length 0 and returns just "…".
		while (length > 0 && font.stringWidth(result.substring(0, length).concat("…")) > width) {
			length--;
		}
		return result.substring(0, length).concat("…");
	}
}

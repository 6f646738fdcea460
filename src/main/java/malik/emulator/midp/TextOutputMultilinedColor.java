package malik.emulator.midp;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in colours, each character keeping the colour that was set when it was added, split into
 * lines that fit a width. At most maximumLines lines are kept: deleteStartLines drops the oldest.
 */
public final class TextOutputMultilinedColor {
	private final int maximumLines;
	private char[] chars;
	private int[] colors;
	private int length;
	private int color;
	/** Start of each line, then the end of the text split so far. */
	private int[] lineStarts = new int[1];
	private int linesCount;

	public TextOutputMultilinedColor(int capacity, int maximumLines, int color) {
		this.maximumLines = maximumLines;
		this.chars = new char[Math.max(capacity, 16)];
		this.colors = new int[chars.length];
		this.color = color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void append(String string) {
		if (string != null) {
			append(string.toCharArray(), 0, string.length());
		}
	}

	public void append(char[] src, int offset, int count) {
		if (length + count > chars.length) {
			int capacity = Math.max(length + count, chars.length << 1);
			chars = java.util.Arrays.copyOf(chars, capacity);
			colors = java.util.Arrays.copyOf(colors, capacity);
		}
		System.arraycopy(src, offset, chars, length, count);
		java.util.Arrays.fill(colors, length, length + count, color);
		length += count;
	}

	public void clear() {
		length = 0;
		linesCount = 0;
		lineStarts[0] = 0;
	}

	public int getLength() {
		return length;
	}

	public String toString() {
		return new String(chars, 0, length);
	}

	public int getLinesCount() {
		return linesCount;
	}

	/** Start of a line; line getLinesCount() gives the end of the text split so far. */
	public int getLineStart(int line) {
		return lineStarts[line];
	}

	/** Splits the whole text into lines no wider than width in font, breaking at line ends. */
	public void split(Font font, int width) {
		int[] starts = new int[16];
		int count = 0, start = 0, lineWidth = 0;
		for (int i = 0; i < length; i++) {
			char c = chars[i];
			int w = c == '\n' ? 0 : font.charsWidth(chars, i, 1);
			if (c != '\n' && lineWidth + w > width && i > start) {
				starts = add(starts, count++, start);
				start = i;
				lineWidth = 0;
			}
			lineWidth += w;
			if (c == '\n') {
				starts = add(starts, count++, start);
				start = i + 1;
				lineWidth = 0;
			}
		}
		if (start < length) {
			starts = add(starts, count++, start);
		}
		lineStarts = add(starts, count, length);
		linesCount = count;
	}

	private static int[] add(int[] array, int index, int value) {
		if (index == array.length) {
			array = java.util.Arrays.copyOf(array, index << 1);
		}
		array[index] = value;
		return array;
	}

	/** Drops the oldest lines beyond the maximum, with their text. */
	public void deleteStartLines() {
		int extra = linesCount - maximumLines;
		if (extra <= 0) {
			return;
		}
		int cut = lineStarts[extra];
		System.arraycopy(chars, cut, chars, 0, length - cut);
		System.arraycopy(colors, cut, colors, 0, length - cut);
		length -= cut;
		linesCount -= extra;
		for (int i = 0; i <= linesCount; i++) {
			lineStarts[i] = lineStarts[i + extra] - cut;
		}
	}

	/** Paints count lines from firstLine down from x, y in the font g has, each part in its colour. */
	public void paintLines(Graphics g, int x, int y, int firstLine, int count) {
		Font font = g.getFont();
		int height = font.getHeight();
		for (int line = firstLine; line < firstLine + count && line < linesCount; line++) {
			int start = lineStarts[line], end = lineStarts[line + 1], left = x;
			while (end > start && chars[end - 1] == '\n') {
				end--;
			}
			for (int run = start; run < end;) {
				int runEnd = run + 1;
				while (runEnd < end && colors[runEnd] == colors[run]) {
					runEnd++;
				}
				g.setColor(colors[run]);
				g.drawChars(chars, run, runEnd - run, left, y, Graphics.TOP | Graphics.LEFT);
				left += font.charsWidth(chars, run, runEnd - run);
				run = runEnd;
			}
			y += height;
		}
	}
}

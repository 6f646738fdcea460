/*
 * Stand-in for the original virtual machine: its raster fonts. The machine offers one host family
 * in the three MIDP sizes, each plain, bold, italic and bold italic; the font with handle h is at
 * index h - 1, size (h - 1) / 4 and style (h - 1) % 4. AWT rasterises the glyphs without
 * smoothing. Calls: 40 the number of fonts, 41 height | baseline << 16, 42 the advance of a
 * character, 43 the name written into a char array, 45 drawing a string.
 */
package malik.emulator.vm;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;

final class Fonts {
	private static final String FAMILY = "SansSerif";
	private static final int[] SIZES = { 12, 15, 19 };
	private static final String[] STYLES = { "", " Bold", " Italic", " Bold Italic" };
	private static final Font[] FONTS = new Font[SIZES.length * STYLES.length];
	private static final FontMetrics[] METRICS = new FontMetrics[FONTS.length];
	/** Glyph masks by handle << 32 | code point: one byte a pixel, rows of the font's height. */
	private static final HashMap<Long, byte[]> GLYPHS = new HashMap<Long, byte[]>();

	static {
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		for (int i = FONTS.length; i-- > 0;) {
			FONTS[i] = new Font(FAMILY, i % 4, SIZES[i / 4]);
			METRICS[i] = g.getFontMetrics(FONTS[i]);
		}
		g.dispose();
	}

	private Fonts() {
	}

	static long count() {
		return FONTS.length;
	}

	static long metrics(int handle) {
		FontMetrics metrics = METRICS[handle - 1];
		return metrics.getAscent() + metrics.getDescent() | metrics.getAscent() << 16;
	}

	static long width(int handle, int codePoint) {
		return METRICS[handle - 1].charWidth(codePoint);
	}

	static long name(int handle, int chars) {
		String name = FAMILY + " " + SIZES[(handle - 1) / 4] + STYLES[(handle - 1) % 4];
		int[] offset = new int[1];
		char[] buffer = (char[]) AddressSpace.objectAt(chars, offset);
		name.getChars(0, Math.min(name.length(), buffer.length - (offset[0] >> 1)), buffer, offset[0] >> 1);
		return name.length();
	}

	/**
	 * Reads a StringDrawDescriptor: the area, handle, style (bit 31 UTF-16 text, else UTF-32; bit 0
	 * underline, bit 1 strikeout), x | y << 16 of the top left corner, colour, length and the
	 * address of the characters.
	 */
	static void draw(int address) {
		Raster.Area area = new Raster.Area(address, true);
		int handle = AddressSpace.readInt(address + 16);
		int style = AddressSpace.readInt(address + 20);
		int coords = AddressSpace.readInt(address + 24);
		int color = AddressSpace.readInt(address + 28);
		int length = AddressSpace.readInt(address + 32);
		int chars = AddressSpace.readInt(address + 36);
		int left = (short) coords, top = coords >> 16, x = left;
		FontMetrics metrics = METRICS[handle - 1];
		int height = metrics.getAscent() + metrics.getDescent();
		for (int i = 0; i < length; i++) {
			int c = style < 0 ? AddressSpace.readChar(chars + (i << 1)) : AddressSpace.readInt(chars + (i << 2));
			byte[] glyph = glyph(handle, c);
			int width = glyph.length / height;
			for (int y = 0; y < height; y++) {
				for (int gx = 0; gx < width; gx++) {
					if (glyph[gx + y * width] != 0) {
						plot(area, x + gx, top + y, color);
					}
				}
			}
			x += metrics.charWidth(c);
		}
		int[] lines = { (style & 1) != 0 ? metrics.getAscent() + 1 : -1, (style & 2) != 0 ? metrics.getAscent() * 2 / 3 : -1 };
		for (int line : lines) {
			for (int lx = left; line >= 0 && lx < x; lx++) {
				plot(area, lx, top + line, color);
			}
		}
	}

	private static void plot(Raster.Area area, int x, int y, int color) {
		if (x >= 0 && y >= 0 && x < area.width && y < area.height) {
			area.blend(x, y, color, true);
		}
	}

	private static synchronized byte[] glyph(int handle, int codePoint) {
		Long key = (long) handle << 32 | codePoint & 0xFFFFFFFFL;
		byte[] result = GLYPHS.get(key);
		if (result == null) {
			FontMetrics metrics = METRICS[handle - 1];
			int height = metrics.getAscent() + metrics.getDescent();
			int width = Math.max(metrics.charWidth(codePoint) + height / 2, 1);
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setFont(FONTS[handle - 1]);
			g.drawString(Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint)) : "?", 0, metrics.getAscent());
			g.dispose();
			image.getRaster().getDataElements(0, 0, width, height, result = new byte[width * height]);
			GLYPHS.put(key, result);
		}
		return result;
	}
}

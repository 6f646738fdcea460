package javax.microedition.lcdui;

import malik.emulator.media.text.RasterFont;

/**
 * A font of the screen, drawn in a raster font of the virtual machine: the one MIDletProxy has for
 * its size and its bold and italic style.
 */
public final class Font {
	public static final int FACE_SYSTEM = 0;
	public static final int FACE_MONOSPACE = 32;
	public static final int FACE_PROPORTIONAL = 64;
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_UNDERLINED = 4;
	public static final int SIZE_SMALL = 8;
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_LARGE = 16;

	public static Font getFont(int face, int style, int size) {
		if (face != FACE_SYSTEM && face != FACE_MONOSPACE && face != FACE_PROPORTIONAL || (style & ~7) != 0 || size != SIZE_SMALL && size != SIZE_MEDIUM && size != SIZE_LARGE) {
			throw new IllegalArgumentException("Font.getFont: недопустимое значение аргумента.");
		}
		return new Font(style, getTable()[size >> 3][style & 3]);
	}

	/** The raster fonts as MIDletProxy had them at the first use of a font; later changes wait for the next start. */
	private static RasterFont[][] table;

	private static synchronized RasterFont[][] getTable() {
		if (table == null) {
			MIDletProxy proxy = MIDletProxy.getInstance();
			table = new RasterFont[3][4];
			for (int i = 12; i-- > 0;) {
				table[i >> 2][i & 3] = proxy.getFont(i >> 2, i & 3);
			}
		}
		return table;
	}

	/**
	 * A plain font drawn in the raster font with this index.
	 */
	public static Font getRasterFont(int fontCode) {
		return new Font(STYLE_PLAIN, RasterFont.getRasterFontAtIndex(fontCode));
	}

	final int style;
	final RasterFont rasterFont;

	private Font(int style, RasterFont rasterFont) {
		this.style = style;
		this.rasterFont = rasterFont;
	}

	public int getHeight() {
		return rasterFont.getHeight();
	}

	public int stringWidth(String string) {
		int result = 0;
		for (int i = string.length(); i-- > 0;) {
			result += rasterFont.getCharacterWidth(string.charAt(i));
		}
		return result;
	}

	public int charsWidth(char[] chars, int offset, int length) {
		if (offset < 0 || length < 0 || offset + length > chars.length) {
			throw new ArrayIndexOutOfBoundsException("Font.charsWidth: индекс выходит из диапазона.");
		}
		int result = 0;
		for (int i = offset + length; i-- > offset;) {
			result += rasterFont.getCharacterWidth(chars[i]);
		}
		return result;
	}
}

package malik.emulator.media.text;

import malik.emulator.util.Array;
import malik.emulator.vm.MalikSystem;

/**
 * A raster font of the virtual machine, known by its handle; index i has handle i + 1.
 */
public final class RasterFont {
	private static RasterFont[] fonts;

	public static int getRasterFontsCount() {
		return getFonts().length;
	}

	public static RasterFont getRasterFontAtIndex(int index) {
		RasterFont[] f = getFonts();
		if (index < 0 || index >= f.length) {
			throw new IndexOutOfBoundsException("RasterFont.getRasterFontAtIndex: индекс выходит из диапазона.");
		}
		return f[index];
	}

	private static synchronized RasterFont[] getFonts() {
		RasterFont[] result;
		if ((result = fonts) == null) {
			result = new RasterFont[(int) MalikSystem.syscall(0L, 40)];
			for (int i = result.length; i-- > 0;) {
				result[i] = new RasterFont(i + 1);
			}
			fonts = result;
		}
		return result;
	}

	private final int handle;
	private final int height;
	private final int baseline;
	private final String name;

	private RasterFont(int handle) {
		long metrics = MalikSystem.syscall(handle, 41);
		char[] chars = new char[64];
		int length = (int) MalikSystem.syscall((long) Array.getFirstElementAddress(chars) << 32 | handle, 43);
		this.handle = handle;
		this.height = (int) metrics & 0xFFFF;
		this.baseline = (int) metrics >>> 16;
		this.name = new String(chars, 0, Math.min(length, chars.length));
	}

	public int getHandle() {
		return handle;
	}

	public String getName() {
		return name;
	}

	/** Height of a line in pixels. */
	public int getHeight() {
		return height;
	}

	/** Distance from the top of a line to the baseline. */
	public int getBaselinePosition() {
		return baseline;
	}

	/** Advance of a character (a code point) in pixels. */
	public int getCharacterWidth(int character) {
		return (int) MalikSystem.syscall((long) handle << 32 | character & 0xFFFFFFFFL, 42);
	}
}

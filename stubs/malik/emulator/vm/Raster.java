/*
 * Stand-in for the original virtual machine: its raster calls. 39 copies or stretches a pixel area
 * with one of 8 transforms and alpha on either side, 36 and 37 size and draw GUI elements as plain
 * bevelled boxes, 38 gives the system colours.
 */
package malik.emulator.vm;

final class Raster {
	/** Background, text, face, light edge, dark edge, selection, selected text, border. */
	private static final int[] SYSTEM_COLORS = { 0xFFFFFFFF, 0xFF000000, 0xFFC0C0C0, 0xFFFFFFFF, 0xFF808080, 0xFF000080, 0xFFFFFFFF, 0xFF404040 };

	private static final int ELEMENT_SIZE = 16;

	private Raster() {
	}

	/** A pixel area: an int array, the index of its first pixel, the scan length and the size. */
	static final class Area {
		final int[] pixels;
		final int index;
		final int scan;
		final int width;
		final int height;
		final boolean alpha;

		/** Reads base, scan, sizes and, with alpha, the alpha flag from consecutive ints. */
		Area(int address, boolean withAlpha) {
			int[] offset = new int[1];
			pixels = (int[]) AddressSpace.objectAt(AddressSpace.readInt(address), offset);
			index = offset[0] >> 2;
			scan = AddressSpace.readInt(address + 4);
			int sizes = AddressSpace.readInt(address + 8);
			width = sizes & 0xFFFF;
			height = sizes >>> 16;
			alpha = withAlpha && AddressSpace.readInt(address + 12) != 0;
		}

		/** Puts colour over the pixel at x, y of this area, which must lie inside it. */
		void blend(int x, int y, int color, boolean colorAlpha) {
			int i = index + x + y * scan;
			int a = colorAlpha ? color >>> 24 : 255;
			if (a == 255) {
				pixels[i] = color | 0xFF000000;
			} else if (a != 0) {
				int d = pixels[i];
				int da = alpha ? d >>> 24 : 255;
				int oa = a + da * (255 - a) / 255;
				int result = oa << 24;
				for (int shift = 0; shift < 24; shift += 8) {
					int c = (color >> shift & 255) * a + (d >> shift & 255) * da * (255 - a) / 255;
					result |= c / oa << shift;
				}
				pixels[i] = alpha ? result : result | 0xFF000000;
			}
		}
	}

	static int systemColor(int index) {
		return index >= 0 && index < SYSTEM_COLORS.length ? SYSTEM_COLORS[index] : 0xFF000000;
	}

	static long elementSizes(int element) {
		return ELEMENT_SIZE | ELEMENT_SIZE << 16;
	}

	/** Reads a GUIElementDescriptor: the area, then origins, sizes and element (state in byte 2). */
	static void drawElement(int address) {
		Area area = new Area(address, true);
		int origins = AddressSpace.readInt(address + 16);
		int sizes = AddressSpace.readInt(address + 20);
		boolean pressed = (AddressSpace.readInt(address + 24) >> 16 & 255) != 0;
		int left = (short) origins, top = origins >> 16, width = sizes & 0xFFFF, height = sizes >>> 16;
		int light = SYSTEM_COLORS[pressed ? 4 : 3], dark = SYSTEM_COLORS[pressed ? 3 : 4];
		for (int y = Math.max(top, 0), bottom = Math.min(top + height, area.height); y < bottom; y++) {
			for (int x = Math.max(left, 0), right = Math.min(left + width, area.width); x < right; x++) {
				boolean edge = x == left || y == top;
				boolean shade = x == left + width - 1 || y == top + height - 1;
				area.blend(x, y, shade ? dark : edge ? light : SYSTEM_COLORS[2], false);
			}
		}
	}

	/**
	 * Reads a StretchDrawDescriptor: the destination area, the destination rectangle in it, the
	 * source area and the transform. The source is transformed (rotations clockwise, a mirror
	 * flips left and right before rotating) and stretched over the rectangle.
	 */
	static void draw(int address) {
		Area dst = new Area(address, true);
		int origins = AddressSpace.readInt(address + 16);
		int sizes = AddressSpace.readInt(address + 20);
		Area src = new Area(address + 24, true);
		int transform = AddressSpace.readInt(address + 40) & 7;
		int left = (short) origins, top = origins >> 16, width = sizes & 0xFFFF, height = sizes >>> 16;
		int sw = src.width, sh = src.height;
		int tw = (transform & 1) == 0 ? sw : sh, th = (transform & 1) == 0 ? sh : sw;
		int[] pixels = src.pixels;
		int index = src.index, scan = src.scan;
		if (pixels == dst.pixels) {
			// The areas may overlap: the source is read before anything is written.
			pixels = new int[sw * sh];
			for (int y = 0; y < sh; y++) {
				System.arraycopy(src.pixels, src.index + y * src.scan, pixels, y * sw, sw);
			}
			index = 0;
			scan = sw;
		}
		for (int y = Math.max(top, 0), bottom = Math.min(top + height, dst.height); y < bottom; y++) {
			int v = (int) ((long) (y - top) * th / height);
			for (int x = Math.max(left, 0), right = Math.min(left + width, dst.width); x < right; x++) {
				int u = (int) ((long) (x - left) * tw / width);
				int sx, sy;
				switch (transform) {
					case 1: sx = v; sy = sh - 1 - u; break;
					case 2: sx = sw - 1 - u; sy = sh - 1 - v; break;
					case 3: sx = sw - 1 - v; sy = u; break;
					case 4: sx = sw - 1 - u; sy = v; break;
					case 5: sx = sw - 1 - v; sy = sh - 1 - u; break;
					case 6: sx = u; sy = sh - 1 - v; break;
					case 7: sx = v; sy = u; break;
					default: sx = u; sy = v;
				}
				dst.blend(x, y, pixels[index + sx + sy * scan], src.alpha);
			}
		}
	}
}

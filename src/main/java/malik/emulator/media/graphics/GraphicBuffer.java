/*
 * Wraps an int pixel array as a rectangle given by a start offset, a scanline length, a width and
 * a height, and checks at construction that every pixel lies inside the array. Pixel (x, y) is
 * stored at offset + x + y*scanlength. Writes outside the rectangle are dropped, and reads outside
 * it return 0. Equality and hashing use the address from getBase plus the geometry, so two buffers
 * over the same memory with the same shape compare equal.
 */
package malik.emulator.media.graphics;

import malik.emulator.util.Array;

public final class GraphicBuffer {
	private int offset;
	private int scanlength;
	private int width;
	private int height;

	private int[] pixels;

	public GraphicBuffer(int[] pixels, int offset, int scanlength, int width, int height) {
		// The last row needs only width elements, not a full scanline; for example width 10,
		// height 3 and scanlength 16 give 10 + 2*16 = 42 elements counted from offset.
		int length = width+(height-1)*scanlength, lim, len;
		
		if (pixels == null) {
			throw new NullPointerException("GraphicBuffer: параметр pixels равен нулевой ссылке.");
		} else
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("GraphicBuffer: размеры графического буфера могут быть только положительными.");
		} else
		if (scanlength < width) {
			throw new IllegalArgumentException("GraphicBuffer: длина линии сканирования не может быть меньше ширины.");
		} else
		if ((lim = offset+length) > (len = pixels.length) || lim < offset || offset > len || offset < 0) {
			throw new ArrayIndexOutOfBoundsException("GraphicBuffer: индекс выходит из диапазона.");
		}
		this.offset = offset;
		this.scanlength = scanlength;
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}
	
	public boolean equals(Object ref) {
		GraphicBuffer g;
		if (ref != this) {
			if (!(ref instanceof GraphicBuffer) || getBase() != (g = (GraphicBuffer)ref).getBase() || scanlength != g.scanlength || width != g.width || height != g.height) {
				return false;
			}
		}
		return true;
	}
	public int hashCode() {
		// Uses the same fields as equals, so equal buffers get equal hashes.
		return getBase() ^ scanlength ^ width ^ height<<16;
	}
	public String toString() {
		return new StringBuffer("Графический буфер[база=0x").append(Integer.toHexString(getBase())).append(", длина линии сканирования=").append(scanlength).append(", ширина=").append(width).append(", высота=").append(height).append("]").toString();
	}
	
	public void setPixel(int x, int y, int colorARGB) {
		if (x >= 0 && x < width && y >= 0 && y < height) {
			pixels[offset+x+y*scanlength] = colorARGB;
		}
	}
	public int getPixel(int x, int y) {
		if (x >= 0 && x < width && y >= 0 && y < height) {
			return pixels[offset+x+y*scanlength];
		} else {
			return 0;
		}
	}
	
	public int getBase() {
		// Each int takes 4 bytes, so the offset is shifted left by 2 to turn it into a byte
		// distance from the first element's address.
		return Array.getFirstElementAddress(pixels)+(offset<<2);
	}
	public int getSizes() {
		// Width goes in the low 16 bits and height in the high bits, the same packing the
		// descriptors use for sizes.
		return width|height<<16;
	}

	public int getOffset() {
		return offset;
	}
	public int getScanlength() {
		return scanlength;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	
	/**
	 * Returns the backing array itself, so writes through it change this buffer.
	 */
	public int[] getPixels() {
		return pixels;
	}
}

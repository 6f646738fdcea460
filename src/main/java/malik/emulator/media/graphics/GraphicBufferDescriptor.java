/*
 * Fills a system descriptor with a pixel area's base address, its scanline length and its packed
 * width and height. The source can be a raw address, an int array with an offset, or a clip
 * rectangle inside a GraphicBuffer.
 */
package malik.emulator.media.graphics;

import malik.emulator.util.SystemDescriptor;
import malik.emulator.util.Array;

class GraphicBufferDescriptor extends SystemDescriptor {
	public int base;
	public int scan;
	public int sizes;
	
	public final void assign(int base, int scanlength, int width, int height) {
		this.base = base;
		this.scan = scanlength;
		this.sizes = width&0xFFFF | height<<16;
	}
	
	public final void assign(int[] pixels, int offset, int scanlength, int width, int height) {
		this.base = Array.getFirstElementAddress(pixels)+(offset<<2);
		this.scan = scanlength;
		this.sizes = width&0xFFFF | height<<16;
	}

	public final void assign(GraphicBuffer buffer, int cleft, int ctop, int cwidth, int cheight) {
		int s;
		// The clip origin moves the base by (cleft + ctop*scanlength) ints, times 4 bytes; for
		// example cleft 2, ctop 1 and scanlength 100 add 408. The clip is not checked against the
		// buffer here, so callers must keep it inside.
		this.base = buffer.getBase()+((cleft+ctop*(s=buffer.getScanlength()))<<2);
		this.scan = s;
		this.sizes = cwidth&0xFFFF | cheight<<16;
	}
}

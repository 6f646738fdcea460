package malik.emulator.media.graphics;

/**
 * Describes a stretched copy into this descriptor's area. It holds a packed destination origin and
 * size, the source's base, scan, sizes and alpha copied from another descriptor, and a transform
 * code. Because the source values are copied ints, later changes to srcBuffer do not reach this
 * descriptor.
 */
class StretchDrawDescriptor extends GraphicBufferWithAlphaDescriptor {
	public int dstOrigins;
	public int dstSizes;
	
	public int srcBase;
	public int srcScan;
	public int srcSizes;
	public int srcAlpha;
	
	public int transform;

	public final void assignStretch(int dstLeft, int dstTop, int dstWidth, int dstHeight,
									GraphicBufferWithAlphaDescriptor srcBuffer, int transformType) {
		this.dstOrigins = dstLeft&0xFFFF | dstTop<<16;
		this.dstSizes = dstWidth&0xFFFF | dstHeight<<16;
		this.srcBase = srcBuffer.base;
		this.srcScan = srcBuffer.scan;
		this.srcSizes = srcBuffer.sizes;
		this.srcAlpha = srcBuffer.alpha;
		this.transform = transformType;
	}
}

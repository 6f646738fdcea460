/*
 * Adds an alpha flag, stored as 1 or 0, to a pixel-area descriptor.
 */
package malik.emulator.media.graphics;

class GraphicBufferWithAlphaDescriptor extends GraphicBufferDescriptor {
	public int alpha;
	
	public final void setAlpha(boolean alphaEnable) {
		this.alpha = alphaEnable?1:0;
	}
}

/*
 * Packs a GUI element's position and size as 16-bit halves, with x and width low and y and height
 * high, and packs its type, subtype and state into three separate bytes of one int.
 */
package malik.emulator.media.graphics;

class GUIElementDescriptor extends GraphicBufferWithAlphaDescriptor {
	public int origins;
	public int sizes;
	public int element;

	public final void assignElement(int elementType, int elementSubType, int elementState,
									int buttonLeft, int buttonTop, int buttonWidth, int buttonHeight
	) {
		this.origins = buttonLeft&0xFFFF | buttonTop<<16;
		this.sizes = buttonWidth&0xFFFF | buttonHeight<<16;
		this.element = elementType&0xFF | (elementSubType&0xFF)<<8 | (elementState&0xFF)<<16;
	}
}

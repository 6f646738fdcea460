/*
 * Fills in a text-drawing request: a handle, style bits, a packed screen position, a color, a
 * character count and the address of the characters. Bit 0 of style is underline and bit 1 is
 * strikeout. The UTF-16 and UTF-32 variants differ only in the top style bit, which is set for
 * UTF-16 and clear for UTF-32.
 */
package malik.emulator.media.graphics;

class StringDrawDescriptor extends GraphicBufferWithAlphaDescriptor {
	public int handle;
	public int style;
	public int coords;
	public int color;
	public int length;
	public int chars;

	public final void assignStringUTF16(int charsAddress16, int charsLength, int screenX, int screenY, int colorARGB, int handle, boolean underline, boolean strikeout, boolean alphaEnable) {
		this.handle = handle;
		// 0x80000000 marks 16-bit characters; for example underline plus strikeout gives
		// 0x80000003.
		this.style = 0x80000000 | (underline?1:0) | (strikeout?2:0);
		this.coords = screenX&0xFFFF | screenY<<16;
		// Without alpha the top byte is forced to 0xFF, so 0x00FF0000 becomes 0xFFFF0000.
		this.color = alphaEnable?colorARGB:0xFF000000|colorARGB;
		this.length = charsLength;
		this.chars = charsAddress16;
	}
	
	public final void assignStringUTF32(int charsAddress32, int charsLength, int screenX, int screenY, int colorARGB, int handle, boolean underline, boolean strikeout, boolean alphaEnable) {
		this.handle = handle;
		this.style = (underline?1:0) | (strikeout?2:0);
		this.coords = screenX&0xFFFF | screenY<<16;
		this.color = alphaEnable?colorARGB:0xFF000000|colorARGB;
		this.length = charsLength;
		this.chars = charsAddress32;
	}
}

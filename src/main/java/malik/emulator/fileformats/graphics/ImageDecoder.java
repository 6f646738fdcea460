/*
 * Declares what a decoded image provides: its width, its height, its pixel array and whether it
 * supports alpha.
 */
package malik.emulator.fileformats.graphics;

import malik.emulator.fileformats.DataDecoder;

public interface ImageDecoder extends DataDecoder {
	public boolean isAlphaSupported();
	public int getWidth();
	public int getHeight();
	public int[] getPixels();
}

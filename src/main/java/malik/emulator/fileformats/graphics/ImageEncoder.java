/*
 * Declares an encoder that takes an image as a transparency flag, width, height and pixel array,
 * and may reject it with InvalidDataFormatException.
 */
package malik.emulator.fileformats.graphics;

import malik.emulator.fileformats.DataEncoder;
import malik.emulator.fileformats.InvalidDataFormatException;

public interface ImageEncoder extends DataEncoder {
	public void setPixels(boolean transparent, int width, int height, int[] pixels) throws InvalidDataFormatException;
}

/*
 * Adds a stopLoading call to the generic data decoder for sound.
 */
package malik.emulator.fileformats.sound;

import malik.emulator.fileformats.DataDecoder;

public interface SoundDecoder extends DataDecoder {
	public void stopLoading();
}

/*
 * Takes the sample rate, the channel count and the samples as shorts for encoding, and may reject
 * them with InvalidDataFormatException.
 */
package malik.emulator.fileformats.sound.sampled;

import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.fileformats.sound.SoundEncoder;

public interface SoundEncoderSampled extends SoundEncoder {
	public void setSamples(int samplesPerSecond, int numChannels, short[] samples) throws InvalidDataFormatException;
}

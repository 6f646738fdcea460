/*
 * Declares what decoded sampled sound provides: its channel count, its samples per second and its
 * samples as shorts.
 */
package malik.emulator.fileformats.sound.sampled;

import malik.emulator.fileformats.sound.SoundDecoder;

public interface SoundDecoderSampled extends SoundDecoder {
	public int getChannels();
	public int getSamplesPerSecond();
	public short[] getSamples();
}

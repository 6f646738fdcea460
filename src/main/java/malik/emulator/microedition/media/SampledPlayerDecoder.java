package malik.emulator.microedition.media;

import javax.microedition.media.Controllable;

import malik.emulator.fileformats.sound.sampled.SoundDecoderSampled;

/**
 * A sampled sound decoder that a player can use: it names its content type and holds controls.
 */
public interface SampledPlayerDecoder extends SoundDecoderSampled, Controllable {
	public String getContentType();
}

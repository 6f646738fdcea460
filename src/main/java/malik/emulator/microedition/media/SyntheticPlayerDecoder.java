package malik.emulator.microedition.media;

import javax.microedition.media.Controllable;

import malik.emulator.fileformats.sound.synthetic.SoundDecoderSynthetic;

/**
 * A MIDI message decoder that a player can use: it names its content type and holds controls.
 */
public interface SyntheticPlayerDecoder extends SoundDecoderSynthetic, Controllable {
	public String getContentType();
}

package malik.emulator.fileformats.sound.synthetic;

import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.fileformats.sound.SoundEncoder;

/**
 * Encoder side that takes a sequence of MIDI messages packed into longs.
 */
public interface SoundEncoderSynthetic extends SoundEncoder {
	/**
	 * Устанавливает цепочку MIDI сообщений.
	 * @param messages Массив MIDI сообщений.
	 */
	public void setMessages(long[] messages) throws InvalidDataFormatException;
}

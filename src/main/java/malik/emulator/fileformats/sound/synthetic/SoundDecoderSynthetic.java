package malik.emulator.fileformats.sound.synthetic;

import malik.emulator.fileformats.sound.SoundDecoder;

/**
 * Decoder yielding MIDI messages, each packed with its duration in a long.
 */
public interface SoundDecoderSynthetic extends SoundDecoder {
	/**
	 * Извлекает цепочку MIDI сообщений + длительности сообщений.
	 * @return Массив MIDI сообщений.
	 */
	public long[] getMessages();
}

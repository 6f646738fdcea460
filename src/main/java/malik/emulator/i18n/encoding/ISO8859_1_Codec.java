package malik.emulator.i18n.encoding;

public class ISO8859_1_Codec extends OneByteCodec {

	/**
	 * Данный метод переконвертирует число, считанное из потока, в Unicode-символ
	 * (позиция его кода ассоциирована с позицией исходного байта).
	 */
	@Override
	public int decode(int byteValue) {
		// Every byte 0x00..0xFF maps to the code point with the same value.
		return byteValue;
	}

	/**
	 * Данный метод переконвертирует код Unicode-символа в число (значение
	 * которого находится в диапазоне [0x00..0xFF]), которое будет записано
	 * в поток.
	 */
	@Override
	public int encode(int charCode) {

		// Code points from 0x0100 up have no byte in this encoding and are written as '?'.
		return charCode >= 0x0100 ? '?' : charCode;
	}
}

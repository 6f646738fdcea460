package malik.emulator.i18n.encoding;

public class ISO8859_5_Codec extends OneByteCodec {

	/**
	 * Данный метод переконвертирует число, считанное из потока, в Unicode-символ
	 * (позиция его кода ассоциирована с позицией исходного байта).
	 */
	@Override
	public int decode(int byteValue) {
		// The special bytes are tested before the shift below, so they are not shifted.
		if ( (byteValue >= 0x0000 && byteValue <= 0x00A0) || byteValue == 0x00AD) {
			return byteValue;
		} else if (byteValue == 0xF0) {
			return 0x2116;
		} else if (byteValue == 0xFD) {
			return 0x00A7;
		} else {
			// Other bytes shift by 0x360: 0xA1 gives U+0401, 0xB0 gives U+0410, 0xFF gives U+045F.
			return byteValue + ('\u0401' - '\u00A1');
		}
	}

	/**
	 * Данный метод переконвертирует код Unicode-символа в число (значение
	 * которого находится в диапазоне [0x00..0xFF]), которое будет записано
	 * в поток.
	 */
	@Override
	public int encode(int charCode) {
		if ( (charCode >= 0x0000 && charCode <= 0x00A0) || charCode == 0x00AD) {
			return charCode;
		} else if (charCode == 0x2116) {
			return 0xF0;
		} else if (charCode == 0x00A7) {
			return 0xFD;
		} else if (charCode >= 0x0401 && charCode <= 0x045F && charCode != 0x040D && charCode != 0x0450 && charCode != 0x045D) {
			// Reverse shift: U+0410 minus 0x360 gives 0xB0.
			return charCode - ('\u0401' - '\u00A1');
		} else {
			return '?';
		}
	}
}

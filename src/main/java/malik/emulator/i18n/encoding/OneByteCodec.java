package malik.emulator.i18n.encoding;

import malik.emulator.i18n.TextCodec;

/**
 * Базовый класс однобайтовых кодировок.
 */
public abstract class OneByteCodec implements TextCodec {

	/** Создаёт экземпляр кодировки по полному имени её класса. */
	static OneByteCodec get(String className) {
		try {
			// The named class needs an accessible no-argument constructor, and a class that is not
			// a OneByteCodec fails the cast.
			return (OneByteCodec) Class.forName(className).newInstance();
		} catch (Exception e) {
			// Any failure, whether a missing class, a failed cast or a failed instantiation,
			// becomes an Error, so the reader and writer constructors pass it on unchecked.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	protected OneByteCodec() {
	}

	/*
	 * --------------------------------------------------------------------------------------------------------
	 * Абстрактные методы класса OneByteCodec.
	 * --------------------------------------------------------------------------------------------------------
	 */

	/**
	 * Данный метод переконвертирует число, считанное из потока, в 16-битовое
	 * значение (фактически, Unicode-символ позиция его кода ассоциирована с
	 * позицией исходного байта).
	 */
	public abstract int decode(int byteValue);

	/**
	 * Данный метод переконвертирует код Unicode-символа в число (значение
	 * которого находится в диапазоне [0x00..0xFF]), которое будет записано
	 * в поток.
	 */
	public abstract int encode(int charCode);

	/*
	 * --------------------------------------------------------------------------------------------------------
	 * Методы интерфейса TextCodec.
	 * --------------------------------------------------------------------------------------------------------
	 */

	@Override
	public char[] decode(byte[] src, int offset, int length) {
		char[] result = new char[length];
		for (int i = length - 1, j = offset + length - 1; i >= 0; i--, j--) {
			// Masking with 255 turns a signed byte into 0..255 before decoding. Filling from the
			// end gives the same result as filling from the start.
			result[i] = (char) decode(src[j] & 255);
		}
		return result;
	}

	@Override
	public byte[] encode(char[] src, int offset, int length) {
		byte[] result = new byte[length];
		for (int i = length - 1, j = offset + length - 1; i >= 0; i--, j--) {
			// The cast keeps only the low 8 bits of the encoded value.
			result[i] = (byte) encode(src[j]);
		}
		return result;
	}
}

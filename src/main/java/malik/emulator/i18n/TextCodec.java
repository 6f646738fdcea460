package malik.emulator.i18n;

/**
 * Кодировка текста: перевод байтов в символы и обратно.
 */
public interface TextCodec {
	public char[] decode(byte[] src, int offset, int length);
	public byte[] encode(char[] src, int offset, int length);
}

/*
 * Maps single bytes to chars and back: values below 0x80 pass unchanged, 0xC0..0xFF shift by a
 * fixed offset into one continuous range, and 0x80..0xBF go through the UPPER_HALF table.
 */
package malik.emulator.i18n.encoding;

public class CP1251_Codec extends OneByteCodec {
	/**
	 * Символы байтов 0x80..0xBF; байты 0xC0..0xFF дают U+0410..U+044F.
	 */
	private static final String UPPER_HALF =
			"\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F" +
			"\u0452\u2018\u2019\u201C\u201D\u2022\u2013\u2014\u0098\u2122\u0459\u203A\u045A\u045C\u045B\u045F" +
			"\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407" +
			"\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";

	@Override
	public int decode(int byteValue) {
		if (byteValue < 0x80) {
			return byteValue;
		} else if (byteValue >= 0xC0) {
			// The offset maps 0xC0 to U+0410, so 0xC5 gives U+0415.
			return byteValue + ('\u0410' - 0xC0);
		} else {
			return UPPER_HALF.charAt(byteValue - 0x80);
		}
	}

	@Override
	public int encode(int charCode) {
		int index;
		if (charCode < 0x80) {
			return charCode;
		} else if (charCode >= 0x0410 && charCode <= 0x044F) {
			return charCode - ('\u0410' - 0xC0);
		} else if ((index = UPPER_HALF.indexOf(charCode)) >= 0) {
			return index + 0x80;
		} else {
			// A char with no byte in this codec becomes '?'.
			return '?';
		}
	}
}

/*
 * Compares the emulator's single-byte codecs, stream writers and stream readers against the JDK
 * charsets of the same encoding. For each CHARSETS row it creates the Codec, Writer and Reader
 * classes by reflection. It encodes a text holding every char up to U+04FF and expects the bytes
 * of String.getBytes, decodes all 256 byte values, then writes and reads the text through the
 * streams. Other tests check that readers return -1 after the end, and that Helper decodes as
 * windows-1251 when microedition.encoding is unset and by the named encoding when it is set.
 */
package malik.emulator.i18n;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.junit.Test;

import malik.emulator.i18n.encoding.OneByteDecoder;

public class TextCodecsTest {
	/**
	 * Each row pairs the emulator's class prefix with the JDK charset name used as the reference.
	 */
	private static final String[][] CHARSETS = { { "CP1251", "windows-1251" }, { "ISO8859_1", "ISO-8859-1" }, { "ISO8859_5", "ISO-8859-5" }, { "CP819", "cp819" } };

	private static Object create(String name, String kind) throws ReflectiveOperationException {
		// The class name is the package plus prefix, "_" and kind; "CP1251" and "Codec" give
		// malik.emulator.i18n.encoding.CP1251_Codec, which needs an accessible no-argument
		// constructor.
		return Class.forName("malik.emulator.i18n.encoding." + name + "_" + kind).getDeclaredConstructor().newInstance();
	}

	/** Every character up to U+04FF and a few beyond, except U+0098, which CP1251 keeps for its unassigned byte. */
	private static String allCharacters() {
		StringBuilder result = new StringBuilder("\u2116\u20ac\u2122\u2013\u201e\u0490\u0491");
		for (char c = 0; c < 0x500; c++) {
			if (c != 0x98) {
				result.append(c);
			}
		}
		return result.toString();
	}

	@Test
	public void codecsReadersAndWritersMatchTheStandardCharsets() throws Exception {
		String text = "Съешь же ещё этих мягких французских булок, да выпей чаю. Ça coûte 5 € — №1 ¤ ÿ\n" + allCharacters();
		byte[] allBytes = new byte[256];
		for (int i = 0; i < 256; i++) {
			// Byte 0x98 is stored as 0, the same exception allCharacters makes for U+0098.
			allBytes[i] = (byte) (i == 0x98 ? 0 : i);
		}
		for (String[] names : CHARSETS) {
			Charset charset = Charset.forName(names[1]);
			// The JDK replaces characters a charset cannot map with its replacement byte, so each
			// codec must replace them the same way for the arrays to match.
			byte[] bytes = text.getBytes(charset);
			TextCodec codec = (TextCodec) create(names[0], "Codec");
			assertArrayEquals(names[0], bytes, codec.encode(text.toCharArray(), 0, text.length()));
			assertEquals(names[0], new String(allBytes, charset), new String(codec.decode(allBytes, 0, 256)));

			StreamWriter writer = (StreamWriter) create(names[0], "Writer");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			writer.setOutputStream(out);
			// The pieces 0–10, 10–30 and 30–end cover the text exactly through the String,
			// char-array and String-with-offset overloads, so the output must equal the one-shot
			// bytes.
			writer.write(text.substring(0, 10));
			writer.write(text.toCharArray(), 10, 20);
			writer.write(text, 30, text.length() - 30);
			// The bytes are taken only after close, so anything the writer still holds is
			// included.
			writer.close();
			assertArrayEquals(names[0], bytes, out.toByteArray());

			StreamReader reader = (StreamReader) create(names[0], "Reader");
			reader.setInputStream(new ByteArrayInputStream(bytes));
			// The first char comes from read() and goes to index 0; the bulk read fills from index
			// 1, with ten spare slots.
			char[] chars = new char[bytes.length + 10];
			int first = reader.read();
			int count = reader.read(chars, 1, chars.length - 1);
			chars[0] = (char) first;
			// The text has count + 1 chars, which expects one bulk read to return everything after
			// the first char.
			assertEquals(names[0], new String(bytes, charset), new String(chars, 0, count + 1));
			assertEquals(-1, reader.read(chars, 0, 5));
			assertEquals(-1, reader.read());
		}
	}

	@Test
	public void oneByteDecoderEndsWithMinusOne() throws Exception {
		OneByteDecoder decoder = new OneByteDecoder() {
			protected int decode(int b) {
				// 0xB0 maps to U+0410 and 0xB1 to U+0411, so the two bytes decode to "АБ".
				return b + 0x360;
			}
		};
		decoder.setInputStream(new ByteArrayInputStream(new byte[] { (byte) 0xb0, (byte) 0xb1 }));
		char[] chars = new char[4];
		// Two chars are returned although four were requested, because the input holds only two
		// bytes.
		assertEquals(2, decoder.read(chars, 0, 4));
		assertEquals("АБ", new String(chars, 0, 2));
		assertEquals(-1, decoder.read(chars, 0, 4));
		assertEquals(-1, decoder.read());
	}

	@Test
	public void helperDecodesWithTheConfiguredEncoding() {
		byte[] bytes = { (byte) 0xc0, (byte) 0xe0 };
		// With the property cleared, 0xC0 and 0xE0 decode as windows-1251 "Аа".
		System.clearProperty("microedition.encoding");
		assertEquals("Аа", new String(Helper.byteToCharArray(bytes, 0, 2)));
		System.setProperty("microedition.encoding", "ISO8859_5");
		try {
			// Offset 1 and length 2 skip the first byte; in ISO-8859-5, 0xD0 and 0xE0 are U+0430
			// and U+0440.
			assertEquals("\u0430\u0440", new String(Helper.byteToCharArray(new byte[] { 1, (byte) 0xd0, (byte) 0xe0 }, 1, 2)));
		} finally {
			// Cleared in finally so later tests see the default again.
			System.clearProperty("microedition.encoding");
		}
	}
}

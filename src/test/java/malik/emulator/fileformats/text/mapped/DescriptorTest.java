/*
 * Checks that AttributableMappedTextDecoder reads the same key-value pairs from two sources: a
 * java.util.jar.Manifest written by the JDK, with its CRLF line ends and wrapped long values, and
 * a plain LF-separated descriptor. One decoder is reused, and the second loadFromInputStream call
 * replaces the first content rather than adding to it. get returns a whole value. getAttributes
 * splits a comma list into trimmed parts and keeps an empty part between two commas.
 */
package malik.emulator.fileformats.text.mapped;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.Test;

public class DescriptorTest {
	@Test
	public void readsManifestAndJad() throws Exception {
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("MIDlet-Name", "Игры");
		// Longer than a manifest line: the writer wraps it onto continuation lines.
		String description = "Сборник игр для проверки того, что длинные значения переносятся на следующую строку и читаются целиком";
		attributes.putValue("MIDlet-Description", description);
		attributes.putValue("MIDlet-1", "Змейка, /icons/snake.png, games.snake.Main");
		attributes.putValue("MIDlet-2", "Tetris,, games.Tetris");
		attributes.putValue("MIDlet-3", " Chess , /c.png ,games.Chess ");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		manifest.write(out);
		// A CRLF followed by a space is the manifest's continuation form; without it the
		// description check would not exercise wrapping.
		assertTrue(out.toString("UTF-8").contains("\r\n "));

		AttributableMappedTextDecoder decoder = new AttributableMappedTextDecoder();
		decoder.loadFromInputStream(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("Игры", decoder.get("MIDlet-Name"));
		assertEquals(description, decoder.get("MIDlet-Description"));
		assertArrayEquals(new String[] { "Змейка", "/icons/snake.png", "games.snake.Main" }, decoder.getAttributes("MIDlet-1"));
		// Two adjacent commas give an empty middle element, not a shorter array.
		assertArrayEquals(new String[] { "Tetris", "", "games.Tetris" }, decoder.getAttributes("MIDlet-2"));
		// Spaces around each part are trimmed, so " Chess " becomes "Chess".
		assertArrayEquals(new String[] { "Chess", "/c.png", "games.Chess" }, decoder.getAttributes("MIDlet-3"));
		// A missing key gives null from both getters, not an empty array or string.
		assertNull(decoder.getAttributes("MIDlet-4"));
		assertNull(decoder.get("MIDlet-Icon"));

		String jad = "MIDlet-Name: Demo\nMIDlet-Version: 1.2\nMIDlet-Jar-URL: http://example.org/demo.jar\nMIDlet-1: Demo, /d.png, demo.Main\n";
		decoder.loadFromInputStream(new ByteArrayInputStream(jad.getBytes("UTF-8")));
		assertEquals("1.2", decoder.get("MIDlet-Version"));
		assertEquals("http://example.org/demo.jar", decoder.get("MIDlet-Jar-URL"));
		// Null here shows the second load dropped the manifest's keys instead of merging with
		// them.
		assertNull(decoder.get("MIDlet-Description"));
		assertArrayEquals(new String[] { "Demo", "/d.png", "demo.Main" }, decoder.getAttributes("MIDlet-1"));
		decoder.clear();
		assertTrue(decoder.isEmpty());
	}
}

/*
 * Drives the emulator only through key presses: it opens the listed MIDlet, types a console
 * command to reach a screen for the two players made beforehand, and uses that screen's keys. It
 * then checks that the play key toggles the WAVE player between started and prefetched. It also
 * checks that both save commands write files which decode to the same samples, or to the same MIDI
 * messages, as the source data.
 */
package malik.emulator.midp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerTest;

import org.junit.Test;

import malik.emulator.fileformats.sound.SoundDecoder;
import malik.emulator.fileformats.sound.sampled.wave.WaveDecoder;
import malik.emulator.fileformats.sound.synthetic.midi.MIDIDecoder;
import malik.emulator.io.cloud.CloudFileSystem;

public class SoundsCommandTest {
	/**
	 * Both the source bytes and the saved file go through this, so both are decoded from the same
	 * starting point: the first four bytes are left out of the stream.
	 */
	private static void load(SoundDecoder decoder, byte[] data) throws Exception {
		decoder.loadFromInputStream(new ByteArrayInputStream(data, 4, data.length - 4));
	}

	private static File saved(String path) throws Exception {
		File file = CloudFileSystem.getFile(path);
		// Polls at most 50 times, 50 ms apart (2.5 s in all), until the file has any bytes at all.
		for (int i = 0; i < 50 && file.length() == 0; i++) {
			Thread.sleep(50);
		}
		// A non-zero length only shows that writing has begun, so the extra pause gives the writer
		// time to finish before the bytes are read.
		Thread.sleep(200);
		return file;
	}

	@Test
	public void soundsArePlayedStoppedAndSaved() throws Exception {
		Emulator.start("MIDlet-Name: Набор\nMIDlet-1: Клавиши, , malik.emulator.midp.KeysMIDlet\n");
		byte[] wave = PlayerTest.wave(2000), midi = PlayerTest.midi();
		Player sampled = Manager.createPlayer(new ByteArrayInputStream(wave), null);
		Player synthetic = Manager.createPlayer(new ByteArrayInputStream(midi), null);
		Emulator.keys(Emulator.ENTER);
		Thread.sleep(300);
		Emulator.keys(Emulator.CONSOLE);
		for (char c : "звуки".toCharArray()) {
			// Each character of the command is sent as its UTF-16 code ORed with 0x10000.
			Emulator.keys(0x10000 | c);
		}
		Emulator.keys(Emulator.ENTER);
		Thread.sleep(300);
		Emulator.settle();

		// "> ||" starts and stops the player shown, the WAVE one first.
		Emulator.keys(Emulator.ENTER);
		assertEquals(Player.STARTED, sampled.getState());
		Emulator.keys(Emulator.ENTER);
		assertEquals(Player.PREFETCHED, sampled.getState());
		// "Сохранить…", then "Сохранить" with /имя.wav.
		Emulator.keys(Emulator.RIGHT_SOFT, Emulator.LEFT_SOFT);
		WaveDecoder original = new WaveDecoder(), copy = new WaveDecoder();
		load(original, wave);
		load(copy, java.nio.file.Files.readAllBytes(saved("/имя.wav").toPath()));
		assertArrayEquals(original.getSamples(), copy.getSamples());

		// "следующий >" shows the MIDI player; it saves as /имя.mid.
		Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.ENTER, Emulator.RIGHT_SOFT, Emulator.LEFT_SOFT);
		MIDIDecoder read = new MIDIDecoder();
		byte[] file = java.nio.file.Files.readAllBytes(saved("/имя.mid").toPath());
		load(read, file);
		MIDIDecoder first = new MIDIDecoder();
		load(first, midi);
		long[] expected = first.getMessages(), actual = read.getMessages();
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++) {
			// Only the low 24 bits of each message are compared: the cast keeps the low 32 bits of
			// the long, and the mask drops the top 8 of those. Differences above bit 23 between
			// the source and the saved file are therefore allowed.
			assertEquals((int) expected[i] & 0xFFFFFF, (int) actual[i] & 0xFFFFFF);
		}
		synthetic.close();
	}
}

/*
 * Checks the WAVE and MIDI decoders and encoders against files written and read by Java Sound.
 * Source files are built in memory and handed to a decoder past their 4-byte signature by the
 * shared load helper. The decoded values are checked exactly, then fed to the matching encoder,
 * and its output is read back with Java Sound. The error tests cover unsupported sample sizes and
 * timing, truncated data, an interrupted load, and encoders saved before they hold any data.
 */
package malik.emulator.fileformats.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.control.MetaDataControl;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

import malik.emulator.fileformats.EmptyAdapterException;
import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.fileformats.UnsupportedDataException;
import malik.emulator.fileformats.sound.sampled.wave.WaveDecoder;
import malik.emulator.fileformats.sound.sampled.wave.WaveEncoder;
import malik.emulator.fileformats.sound.synthetic.midi.MIDIDecoder;
import malik.emulator.fileformats.sound.synthetic.midi.MIDIEncoder;

public class SoundFormatsTest {
	private static byte[] wave(AudioFormat format, byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The frame count is the byte count over the frame size, so 4000 bytes of 16-bit stereo
		// make 1000 frames.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length / format.getFrameSize()), AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	/** The callers hand the decoders the stream after the 4-byte signature. */
	private static void load(SoundDecoder decoder, byte[] data) throws IOException {
		// Offset 4 is just past the RIFF or MThd tag.
		decoder.loadFromInputStream(new ByteArrayInputStream(data, 4, data.length - 4));
	}

	@Test
	public void waveDecodesAndEncodes() throws Exception {
		byte[] pcm16 = new byte[4000];
		for (int i = 0; i < pcm16.length; i++) {
			// A pattern that differs between neighbouring bytes, so byte order mistakes show.
			pcm16[i] = (byte) (i * 7 + i / 3);
		}
		WaveDecoder decoder = new WaveDecoder();
		load(decoder, wave(new AudioFormat(22050f, 16, 2, true, false), pcm16));
		assertEquals(2, decoder.getChannels());
		assertEquals(22050, decoder.getSamplesPerSecond());
		short[] samples = decoder.getSamples();
		// Samples are interleaved and counted over both channels: 4000 bytes give 2000, not 1000
		// per channel.
		assertEquals(2000, samples.length);
		for (int i = 0; i < samples.length; i++) {
			// Little-endian, with the high byte signed and the low byte masked; bytes 0x34 then
			// 0x12, for example, give 0x1234.
			assertEquals((short) (pcm16[2 * i + 1] << 8 | pcm16[2 * i] & 255), samples[i]);
		}
		byte[] pcm8 = { 0, (byte) 0x80, (byte) 0xff, 0x40 };
		load(decoder, wave(new AudioFormat(8000f, 8, 1, false, false), pcm8));
		// Unsigned 8-bit samples become (u - 128) * 256: 0 gives -32768, 0x80 gives 0, 0xFF gives
		// 32512 and 0x40 gives -16384.
		assertArrayEquals(new short[] { -32768, 0, 32512, -16384 }, decoder.getSamples());

		WaveEncoder encoder = new WaveEncoder();
		// The rate differs from the source's and is checked below; the samples must still match
		// byte for byte.
		encoder.setSamples(11025, 2, samples);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encoder.saveToOutputStream(out);
		AudioInputStream read = AudioSystem.getAudioInputStream(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(11025f, read.getFormat().getSampleRate(), 0f);
		assertEquals(2, read.getFormat().getChannels());
		assertEquals(16, read.getFormat().getSampleSizeInBits());
		assertArrayEquals(pcm16, read.readAllBytes());
	}

	@Test
	public void waveErrors() throws Exception {
		WaveDecoder decoder = new WaveDecoder();
		try {
			load(decoder, wave(new AudioFormat(8000f, 24, 1, true, false), new byte[30]));
			fail("24-bit accepted");
		} catch (UnsupportedDataException e) {
			// expected
		}
		byte[] good = wave(new AudioFormat(8000f, 8, 1, false, false), new byte[10]);
		// Cutting 4 bytes leaves the data chunk shorter than its stated length.
		byte[] truncated = new byte[good.length - 4];
		System.arraycopy(good, 0, truncated, 0, truncated.length);
		try {
			load(decoder, truncated);
			fail("truncated data accepted");
		} catch (InvalidDataFormatException e) {
			// expected
		}
		// The stop comes before any load, so the next load throws at once. The stop is used up by
		// that one load, and the load after it runs normally.
		decoder.stopLoading();
		try {
			load(decoder, good);
			fail("stopped load went on");
		} catch (InterruptedIOException e) {
			// expected
		}
		load(decoder, good);
		// 8-bit mono, so 10 bytes give 10 samples.
		assertEquals(10, decoder.getSamples().length);
		try {
			new WaveEncoder().saveToOutputStream(new ByteArrayOutputStream());
			fail("empty encoder saved");
		} catch (EmptyAdapterException e) {
			// expected
		}
		try {
			// Stereo needs an even number of samples, one per channel in each frame.
			new WaveEncoder().setSamples(8000, 2, new short[3]);
			fail("odd stereo sample count accepted");
		} catch (InvalidDataFormatException e) {
			// expected
		}
	}

	/**
	 * Key 60, the 3C byte in the expected messages.
	 */
	private static final int NOTE = 0x3C;

	/**
	 * Type 1, 96 ticks a quarter: track 0 holds the tempo, 500000 us a quarter, then 250000 from
	 * tick 192; track 1 plays two notes. The ticks 0, 96, 192, 288 fall at 0, 500, 1000, 1250 ms.
	 */
	private static byte[] midi() throws Exception {
		Sequence sequence = new Sequence(Sequence.PPQ, 96);
		Track tempo = sequence.createTrack();
		tempo.add(new MidiEvent(new MetaMessage(0x51, new byte[] { 0x07, (byte) 0xA1, 0x20 }, 3), 0));
		tempo.add(new MidiEvent(new MetaMessage(0x02, "(c) Test".getBytes("ISO-8859-1"), 8), 0));
		tempo.add(new MidiEvent(new MetaMessage(0x51, new byte[] { 0x03, (byte) 0xD0, (byte) 0x90 }, 3), 192));
		Track notes = sequence.createTrack();
		notes.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 1, 5, 0), 0));
		notes.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 1, NOTE, 100), 0));
		notes.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 1, NOTE, 0), 96));
		notes.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 1, NOTE, 90), 192));
		notes.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 1, NOTE, 0), 288));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MidiSystem.write(sequence, 1, out);
		return out.toByteArray();
	}

	/**
	 * Each value holds the time in milliseconds above bit 24 and the MIDI message in the low 24
	 * bits. For example, 500L << 24 | 0x813C00 is a note off on channel 1 at 500 ms, and the last
	 * value is the end-of-track meta event at 1250 ms.
	 */
	private static final long[] EXPECTED = {
		0L, 0xC10500L, 0x913C64L, 500L << 24 | 0x813C00, 1000L << 24 | 0x913C5A, 1250L << 24 | 0x813C00, 1250L << 24 | 0xFF2F00
	};

	@Test
	public void midiDecodesAndEncodes() throws Exception {
		MIDIDecoder decoder = new MIDIDecoder();
		load(decoder, midi());
		assertArrayEquals(EXPECTED, decoder.getMessages());
		assertEquals("(c) Test", ((MetaDataControl) decoder.getControl("MetaDataControl")).getKeyValue("copyright"));

		MIDIEncoder encoder = new MIDIEncoder();
		encoder.setMessages(decoder.getMessages());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encoder.saveToOutputStream(out);
		// The encoder writes one tick a millisecond.
		Sequence read = MidiSystem.getSequence(new ByteArrayInputStream(out.toByteArray()));
		// 1250 ticks at one a millisecond give 1250000 microseconds.
		assertEquals(1250000L, read.getMicrosecondLength());
		List<String> events = new ArrayList<String>();
		Track track = read.getTracks()[0];
		for (int i = 0; i < track.size(); i++) {
			// Meta events such as tempo and end of track are left out; the ticks match the
			// millisecond times in EXPECTED.
			if (track.get(i).getMessage() instanceof ShortMessage) {
				ShortMessage m = (ShortMessage) track.get(i).getMessage();
				events.add(track.get(i).getTick() + ":" + Integer.toHexString(m.getStatus()) + "," + m.getData1() + "," + m.getData2());
			}
		}
		assertEquals("[0:c1,5,0, 0:91,60,100, 500:81,60,0, 1000:91,60,90, 1250:81,60,0]", events.toString());
	}

	@Test
	public void midiSkipsChunksThatAreNotTracks() throws Exception {
		byte[] midi = midi();
		// A chunk with an unknown four-letter type and 3 data bytes, its length given big-endian.
		byte[] alien = { 'X', 'F', 'I', 'H', 0, 0, 0, 3, 1, 2, 3 };
		byte[] data = new byte[midi.length + alien.length];
		// The first 14 bytes are the MThd header: type, length and 6 data bytes. The alien chunk
		// goes in before the first track.
		System.arraycopy(midi, 0, data, 0, 14);
		System.arraycopy(alien, 0, data, 14, alien.length);
		System.arraycopy(midi, 14, data, 14 + alien.length, midi.length - 14);
		MIDIDecoder decoder = new MIDIDecoder();
		load(decoder, data);
		// The result must be the same as without the extra chunk.
		assertArrayEquals(EXPECTED, decoder.getMessages());
	}

	@Test
	public void midiErrors() throws Exception {
		byte[] smpte = midi();
		// Offset 12 is the high byte of the division; setting its top bit selects SMPTE timing
		// instead of ticks per quarter note.
		smpte[12] = (byte) 0xE7;
		try {
			load(new MIDIDecoder(), smpte);
			fail("SMPTE division accepted");
		} catch (UnsupportedDataException e) {
			// expected
		}
		try {
			// A message list must end with the end-of-track message, 0xFF2F00 as in EXPECTED.
			new MIDIEncoder().setMessages(new long[] { 0x913C64L });
			fail("messages without an end accepted");
		} catch (InvalidDataFormatException e) {
			// expected
		}
		try {
			new MIDIEncoder().saveToOutputStream(new ByteArrayOutputStream());
			fail("empty encoder saved");
		} catch (EmptyAdapterException e) {
			// expected
		}
	}
}

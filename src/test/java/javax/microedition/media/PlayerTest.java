/*
 * Plays short generated WAVE and MIDI clips through the MIDP media API and checks the listener
 * events, states, timing and controls that result. The static helpers build the media bytes with
 * Java Sound. Events collects every event a player reports and lets a test block until a given one
 * arrives. The playback tests compare elapsed time with the clip length, allowing about a
 * millisecond of slack. The last test swaps the tone generator for a recording proxy, so it checks
 * the messages sent rather than any sound.
 */
package javax.microedition.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VolumeControl;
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

import malik.emulator.io.j2me.ImplementationManager;
import malik.emulator.media.sound.SoundPlayerMessaged;
import malik.emulator.midp.player.SupportedPlayerFormats;

public class PlayerTest {
	/** 16-bit mono at 8000 Hz, milliseconds long. */
	public static byte[] wave(int milliseconds) throws Exception {
		// 8000 samples a second at 2 bytes each is 16 bytes a millisecond, so 40 ms gives 640
		// bytes, and the frame count passed below is half of that, 320.
		byte[] pcm = new byte[milliseconds * 16];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (byte) (i * 37);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000f, 16, 1, true, false), pcm.length / 2), AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	/** One note of 40 ms (a tick is 0.5 ms at the default tempo) and a copyright. */
	public static byte[] midi() throws Exception {
		Sequence sequence = new Sequence(Sequence.PPQ, 1000);
		Track track = sequence.createTrack();
		track.add(new MidiEvent(new MetaMessage(0x02, "(c) Test".getBytes("ISO-8859-1"), 8), 0));
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 100), 0));
		// Note off at tick 80, which is 40 ms at 0.5 ms a tick.
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 80));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Written as a type 0, single-track file.
		MidiSystem.write(sequence, 0, out);
		return out.toByteArray();
	}

	/**
	 * Records events in two places: all keeps the full order for the final assertion, while queue
	 * is consumed by await.
	 */
	private static final class Events implements PlayerListener {
		final List<String> all = new ArrayList<String>();
		final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();

		public void playerUpdate(Player player, String event, Object data) {
			all.add(event);
			queue.add(event);
		}

		void await(String event) throws InterruptedException {
			// Takes events off the queue until the wanted one appears and drops the others. Each
			// poll waits up to 5 s, and a timeout yields null, which fails the test and lists
			// everything seen so far.
			for (String e; !event.equals(e = queue.poll(5, TimeUnit.SECONDS)); ) {
				if (e == null) {
					fail("no " + event + " in " + all);
				}
			}
		}
	}

	@Test
	public void wavePlaysFromResourceLocator() throws Exception {
		File classes = new File(PlayerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Files.write(new File(classes, "player-test.wav").toPath(), wave(40));
		Player player = Manager.createPlayer("resource://player-test.wav");
		Events events = new Events();
		player.addPlayerListener(events);
		// The listener is already attached, so setting the level produces the volumeChanged event
		// that heads the expected list; setLevel returns the level actually set.
		assertEquals(50, ((VolumeControl) player.getControl("VolumeControl")).setLevel(50));
		long start = System.nanoTime();
		player.start();
		// start must leave the player STARTED on return, before the clip ends.
		assertEquals(Player.STARTED, player.getState());
		events.await(PlayerListener.END_OF_MEDIA);
		// At least 39 ms for the 40 ms clip, allowing a millisecond of slack.
		assertTrue(System.nanoTime() - start >= 39000000L);
		// After end of media the player falls back to PREFETCHED, so it can be started again.
		assertEquals(Player.PREFETCHED, player.getState());
		player.start();
		player.stop();
		player.close();
		events.await(PlayerListener.CLOSED);
		assertEquals("[volumeChanged, started, endOfMedia, started, stopped, closed]", events.all.toString());
	}

	@Test
	public void midiPlaysItsLoopsAndHasMetaData() throws Exception {
		// No locator here: the given content type picks the MIDI format.
		Player player = Manager.createPlayer(new ByteArrayInputStream(midi()), "audio/midi");
		assertEquals("(c) Test", ((MetaDataControl) player.getControl("MetaDataControl")).getKeyValue("copyright"));
		assertEquals(2, player.getControls().length);
		Events events = new Events();
		player.addPlayerListener(events);
		// Two plays of the 40 ms note make 80 ms, checked below with 1 ms of slack. The expected
		// event list shows that the loops report only one start and one end of media.
		player.setLoopCount(2);
		long start = System.nanoTime();
		player.start();
		events.await(PlayerListener.END_OF_MEDIA);
		assertTrue(System.nanoTime() - start >= 79000000L);
		player.close();
		events.await(PlayerListener.CLOSED);
		assertEquals("[started, endOfMedia, closed]", events.all.toString());
	}

	@Test
	public void refusals() throws Exception {
		try {
			// A null content type forces detection from the data, and this text matches no known
			// signature.
			Manager.createPlayer(new ByteArrayInputStream("not a sound at all".getBytes()), null);
			fail("unknown signature accepted");
		} catch (MediaException e) {
			// expected
		}
		try {
			// The stated type is checked against the data, so WAVE bytes labelled as MIDI are
			// refused.
			Manager.createPlayer(new ByteArrayInputStream(wave(10)), "audio/midi");
			fail("WAVE data accepted as MIDI");
		} catch (MediaException e) {
			// expected
		}
		try {
			Manager.createPlayer("resource://no-such-sound.wav");
			fail("missing resource found");
		} catch (ConnectionNotFoundException e) {
			// expected
		}
		// A valid player, created only to show that start after close throws.
		Player player = Manager.createPlayer(new ByteArrayInputStream(wave(10)), "audio/x-wav");
		player.close();
		try {
			player.start();
			fail("closed player started");
		} catch (IllegalStateException e) {
			// expected
		}
	}

	@Test
	public void toneIsSwitchedOffAfterItsDuration() throws Exception {
		final LinkedBlockingQueue<Integer> messages = new LinkedBlockingQueue<Integer>();
		SupportedPlayerFormats formats = new SupportedPlayerFormats();
		// toneGenerator is private, so reflection swaps it for a SoundPlayerMessaged proxy. The
		// proxy queues the first argument of every call as an Integer and returns null.
		Field generator = SupportedPlayerFormats.class.getDeclaredField("toneGenerator");
		generator.setAccessible(true);
		generator.set(formats, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SoundPlayerMessaged.class }, (proxy, method, arguments) -> messages.add((Integer) arguments[0]) ? null : null));
		// Makes the media Manager use this instance, so playTone reaches the proxy.
		ImplementationManager.setPlayerManager(formats);
		long start = System.nanoTime();
		Manager.playTone(60, 30, 50);
		// The note-on (status 0x90, key 0x3C = 60, velocity 0x3F) must already be queued when
		// playTone returns, because this poll does not wait; a null here would fail on unboxing.
		assertEquals(0x903C3F, (int) messages.poll());
		// The same key with velocity 0, which MIDI treats as note off, must follow within 5 s and
		// no earlier than the 30 ms duration less 1 ms.
		assertEquals(0x903C00, (int) messages.poll(5, TimeUnit.SECONDS));
		assertTrue(System.nanoTime() - start >= 29000000L);
	}
}

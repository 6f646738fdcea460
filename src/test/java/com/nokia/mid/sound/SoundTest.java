/*
 * Tests a Sound built from a WAVE clip. It checks the states its listener is told through play,
 * stop and release, how gain is clamped, what a failed re-init leaves behind, and the text printed
 * for a tone. The listener feeds a blocking queue, and the test polls that queue with timeouts, so
 * a missing event fails the test instead of hanging it.
 */
package com.nokia.mid.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.media.PlayerTest;

import org.junit.Test;

public class SoundTest {
	@Test
	public void wavePlaysStopsAndTellsItsListener() throws Exception {
		final LinkedBlockingQueue<Integer> states = new LinkedBlockingQueue<Integer>();
		Sound sound = new Sound(PlayerTest.wave(40), Sound.FORMAT_WAV);
		// Each state the listener is told is queued, to be taken in order by the polls below.
		sound.setSoundListener((s, state) -> states.add(state));
		assertEquals(Sound.SOUND_STOPPED, sound.getState());
		sound.setGain(128);
		// A gain of 128 is expected back as 127, the highest value the Sound keeps.
		assertEquals(127, sound.getGain());
		// the listener is told the state that the Sound has when the player's event is delivered
		sound.play(1);
		// Only the arrival of this first event is checked; the next one, the end of the single
		// play, must leave the Sound stopped.
		assertNotNull(states.poll(5, TimeUnit.SECONDS));
		assertEquals(Sound.SOUND_STOPPED, (int) states.poll(5, TimeUnit.SECONDS));
		assertEquals(Sound.SOUND_STOPPED, sound.getState());
		sound.play(0);
		assertNotNull(states.poll(5, TimeUnit.SECONDS));
		// endless: no end of the media is told
		assertNull(states.poll(150, TimeUnit.MILLISECONDS));
		assertEquals(Sound.SOUND_PLAYING, sound.getState());
		sound.stop();
		assertNotNull(states.poll(5, TimeUnit.SECONDS));
		assertEquals(Sound.SOUND_STOPPED, sound.getState());
		// Release also reaches the listener, and it leaves the Sound uninitialized.
		sound.release();
		assertNotNull(states.poll(5, TimeUnit.SECONDS));
		assertEquals(Sound.SOUND_UNINITIALIZED, sound.getState());
	}

	@Test
	public void failedInitLeavesNoPlayerBehind() throws Exception {
		Sound sound = new Sound(PlayerTest.wave(40), Sound.FORMAT_WAV);
		try {
			// Eight zero bytes cannot be decoded as WAVE, so init must throw
			// IllegalArgumentException.
			sound.init(new byte[8], Sound.FORMAT_WAV);
			fail("undecodable data accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
		// The clip given to the constructor was valid, yet after the failed init play does nothing
		// and gain reads -1, so no player is left from before.
		sound.play(1);
		assertEquals(Sound.SOUND_UNINITIALIZED, sound.getState());
		assertEquals(-1, sound.getGain());
	}

	@Test
	public void toneSaysItIsNotImplemented() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			new Sound(440, 100L);
		} finally {
			// System.out is restored in finally, so later tests print normally even if the
			// constructor throws.
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Sound.init(int, long) не реализован"));
	}
}

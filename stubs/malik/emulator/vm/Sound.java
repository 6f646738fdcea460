/*
 * Stand-in for the original virtual machine: the sound device. Its PCM players (calls 48-55) take
 * blocks of packed samples (a long holds 64 bits of little-endian PCM data: four 16-bit samples,
 * the first in the low bits, channels interleaved) and play them in real time on a thread of their
 * own: the position advances by the sample rate, and each block played to its end is reported to
 * Run.loadPCMBlock(handle, blockIndex) so that its player can load the next one; with no block
 * left the player stops. Its MIDI players (calls 56-59) take short messages. Where the host has a
 * sound line or a synthesizer they sound through javax.sound; where it has none they run silently
 * all the same.
 */
package malik.emulator.vm;

import java.util.ArrayList;
import java.util.HashMap;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import malik.emulator.application.Run;
import malik.emulator.media.sound.SoundPlayerSampled;

final class Sound {
	/** States as the players report them: freed, started, stopped. */
	private static final int FREED = 0;
	private static final int STARTED = 1;
	private static final int STOPPED = 2;
	private static final int MAX_VOLUME = 127;

	private static final HashMap<Integer, Object> players = new HashMap<Integer, Object>();
	private static int lastHandle;
	private static Synthesizer synthesizer;
	private static boolean synthesizerTried;

	/** A MIDI player: the synthesizer's receiver (null without one) and the volume. */
	private static final class Midi {
		Receiver receiver;
		int volume = MAX_VOLUME;

		synchronized long call(int value, int number) {
			if (number == 58) {
				return value >= 0 ? (volume = Math.min(value, MAX_VOLUME)) : volume;
			}
			if (number != 57) {
				throw new IllegalArgumentException("Sound: unknown system call " + number);
			}
			int status = value >> 16 & 0xff;
			int data2 = value & 0xff;
			if ((status & 0xf0) == 0x90) {
				// a note's loudness follows the volume
				data2 = data2 * volume / MAX_VOLUME;
			}
			if (receiver != null) {
				try {
					receiver.send(new ShortMessage(status, value >> 8 & 0xff, data2), -1L);
				} catch (InvalidMidiDataException e) {
					// not a short message: dropped
				}
			}
			return 0L;
		}
	}

	private final int handle;
	private final int samplesPerSecond;
	private final int channels;
	private final int blockLength;
	private final SourceDataLine line;
	private final ArrayList<short[]> blocks = new ArrayList<short[]>();
	private int current;
	private int position;
	private int volume = MAX_VOLUME;
	private int state = STOPPED;
	private Thread thread;
	private long clock;

	private Sound(int handle, int samplesPerSecond, int channels, int blockLength, SourceDataLine line) {
		this.handle = handle;
		this.samplesPerSecond = samplesPerSecond;
		this.channels = channels;
		this.blockLength = blockLength;
		this.line = line;
	}

	/**
	 * 48 (format: rate in bits 0..15, bits per sample in 16..23, channels - 1 above; block length in
	 * longs) opens a PCM player and returns its handle, 0 for a format it cannot play; 49 (handle,
	 * address of a descriptor {address, length in longs}) loads a block and returns its index, the
	 * blocks being counted from 0 after the open or a reset, -1 for a bad length; 50 (handle, 0 reset,
	 * 1 start, 2 stop) returns the state; 51 the state; 52 (handle, sample) sets the position in the
	 * current block and returns it; 53 returns the current block's index above bit 32 and the
	 * position in it below; 54 (handle, volume 0..127 or -1 to ask) returns the volume. 56 opens a
	 * MIDI player, 57 (handle, message) sends it a short message, 58 is its volume.
	 */
	static long call(int argument, int value, int number) {
		if (number == 48) {
			return open(argument & 0xffff, argument >> 16 & 0xff, (argument >> 24) + 1, value);
		}
		if (number == 56) {
			return openMidi();
		}
		Object player;
		synchronized (players) {
			player = players.get(argument);
		}
		if (player instanceof Midi) {
			return ((Midi) player).call(value, number);
		}
		if (player == null) {
			throw new IllegalArgumentException("Sound: no player with handle " + argument);
		}
		return ((Sound) player).call(value, number);
	}

	/** 55 and 59: closes the player of this handle. */
	static void close(int handle) {
		Object player;
		synchronized (players) {
			player = players.remove(handle);
		}
		if (player instanceof Midi && ((Midi) player).receiver != null) {
			((Midi) player).receiver.close();
		}
		if (player instanceof Sound) {
			Sound sound = (Sound) player;
			synchronized (sound) {
				sound.state = FREED;
				sound.thread = null;
				if (sound.line != null) {
					sound.line.close();
				}
			}
		}
	}

	private static int open(int samplesPerSecond, int bitsPerSample, int channels, int blockLength) {
		if (samplesPerSecond <= 0 || bitsPerSample != 16 || channels < 1 || channels > 2 || blockLength < SoundPlayerSampled.MIN_BLOCK_LENGTH || blockLength > SoundPlayerSampled.MAX_BLOCK_LENGTH) {
			return 0;
		}
		SourceDataLine line;
		try {
			line = AudioSystem.getSourceDataLine(new AudioFormat(samplesPerSecond, 16, channels, true, false));
			line.open();
		} catch (Exception e) {
			line = null;
		}
		synchronized (players) {
			players.put(++lastHandle, new Sound(lastHandle, samplesPerSecond, channels, blockLength, line));
			return lastHandle;
		}
	}

	private static int openMidi() {
		Midi midi = new Midi();
		synchronized (Sound.class) {
			try {
				if (!synthesizerTried) {
					synthesizerTried = true;
					Synthesizer s = MidiSystem.getSynthesizer();
					s.open();
					synthesizer = s;
				}
				if (synthesizer != null) {
					midi.receiver = synthesizer.getReceiver();
				}
			} catch (Exception e) {
				midi.receiver = null;
			}
		}
		synchronized (players) {
			players.put(++lastHandle, midi);
			return lastHandle;
		}
	}

	private synchronized long call(int value, int number) {
		switch (number) {
			case 49:
				return load(AddressSpace.readInt(value), AddressSpace.readInt(value + 4));
			case 50:
				control(value);
				return state;
			case 51:
				return state;
			case 52:
				return position = current < blocks.size() ? Math.max(0, Math.min(value, blocks.get(current).length / channels)) : 0;
			case 53:
				return (long) current << 32 | position;
			case 54:
				return value >= 0 ? (volume = Math.min(value, MAX_VOLUME)) : volume;
			default:
				throw new IllegalArgumentException("Sound: unknown system call " + number);
		}
	}

	private int load(int address, int length) {
		if (length <= 0 || length > blockLength) {
			return -1;
		}
		int[] offset = new int[1];
		long[] packed = (long[]) AddressSpace.objectAt(address, offset);
		short[] samples = new short[length << 2];
		for (int i = samples.length; i-- > 0; ) {
			samples[i] = (short) (packed[(offset[0] >> 3) + (i >> 2)] >> ((i & 3) << 4));
		}
		blocks.add(samples);
		return blocks.size() - 1;
	}

	private void control(int command) {
		if (command == 0) {
			blocks.clear();
			current = 0;
			position = 0;
			state = STOPPED;
			thread = null;
			if (line != null) {
				line.stop();
				line.flush();
			}
		} else if (command == 1 && state != STARTED) {
			state = STARTED;
			clock = System.nanoTime();
			(thread = new Thread(this::play, "Sound " + handle)).setDaemon(true);
			thread.start();
			if (line != null) {
				line.start();
			}
		} else if (command == 2 && state == STARTED) {
			state = STOPPED;
			thread = null;
			if (line != null) {
				line.stop();
			}
		}
	}

	/** The player's thread: every few milliseconds it plays the samples that time has come for. */
	private void play() {
		while (true) {
			ArrayList<Integer> played = new ArrayList<Integer>();
			byte[] sound;
			synchronized (this) {
				if (thread != Thread.currentThread()) {
					return;
				}
				long frames = (System.nanoTime() - clock) * samplesPerSecond / 1000000000L;
				clock += frames * 1000000000L / samplesPerSecond;
				sound = new byte[(int) frames * channels << 1];
				int written = 0;
				while (current < blocks.size()) {
					short[] block = blocks.get(current);
					int count = block.length / channels;
					if (position == count && current + 1 < blocks.size()) {
						blocks.set(current++, null);
						position = 0;
						continue;
					}
					int take = (int) Math.min(frames, count - position);
					if (take <= 0) {
						break;
					}
					for (int i = position * channels, end = (position + take) * channels; i < end; i++) {
						int sample = block[i] * volume / MAX_VOLUME;
						sound[written++] = (byte) sample;
						sound[written++] = (byte) (sample >> 8);
					}
					frames -= take;
					if ((position += take) == count) {
						played.add(current);
					}
				}
				if (current >= blocks.size() || position == blocks.get(current).length / channels && current + 1 == blocks.size()) {
					state = STOPPED;
					thread = null;
				}
				if (line != null) {
					line.write(sound, 0, written);
				}
			}
			for (int index : played) {
				Run.getInstance().loadPCMBlock(handle, index);
			}
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}

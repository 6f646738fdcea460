package malik.emulator.midp.player;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import javax.microedition.media.MediaException;

import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.fileformats.sound.SoundEncoder;
import malik.emulator.fileformats.sound.synthetic.midi.MIDIDecoder;
import malik.emulator.fileformats.sound.synthetic.midi.MIDIEncoder;
import malik.emulator.media.sound.SoundPlayerException;
import malik.emulator.media.sound.SoundPlayerMessaged;
import malik.emulator.media.sound.SoundPlayerSynthetic;

/**
 * Plays MIDI data: the decoder's messages (the time in milliseconds above bit 24, the short
 * message below) are sent to a MIDI player of the sound device at their times by the Scheduler.
 */
public final class SyntheticPlayer extends ContentPlayer {
	/**
	 * The header length that SupportedPlayerFormats has read off the stream together with the
	 * signature; MIDIDecoder reads it itself.
	 */
	private static final byte[] HEADER_LENGTH = { 0, 0, 0, 6 };

	private final class Play extends Scheduler.Task {
		Play() {
		}

		public void run() {
			synchronized (SyntheticPlayer.this) {
				if (play != this) {
					return;
				}
				long[] list = messages;
				long time = now() - origin;
				for (int message; index < list.length && (list[index] >> 24) <= time; index++) {
					// channel messages only: the end of the track (0xFF2F00) is no short message
					if ((message = (int) list[index] & 0xffffff) >= 0x800000 && message < 0xf00000) {
						device.sendMessage(message);
					}
				}
				if (index < list.length) {
					Scheduler.schedule(play = new Play(), (int) ((list[index] >> 24) - time), Thread.MAX_PRIORITY);
				} else {
					endOfMedia();
				}
			}
		}
	}

	private final MIDIDecoder decoder;
	private long[] messages;
	private SoundPlayerMessaged device;
	private Play play;
	private int index;
	private long position;
	private long origin;

	public SyntheticPlayer(MIDIDecoder decoder, String contentType) {
		super(decoder, contentType);
		this.decoder = decoder;
	}

	public void getData(InputStream stream) throws IOException {
		super.getData(new SequenceInputStream(new ByteArrayInputStream(HEADER_LENGTH), stream));
	}

	public SoundEncoder getSoundEncoder() throws InvalidDataFormatException {
		MIDIEncoder encoder = new MIDIEncoder();
		encoder.setMessages(decoder.getMessages());
		return encoder;
	}

	protected void dataLoaded() {
		messages = decoder.getMessages();
	}

	protected void openDevice() throws MediaException {
		try {
			device = SoundPlayerSynthetic.open();
		} catch (SoundPlayerException e) {
			throw new MediaException(e.getMessage());
		}
	}

	protected void startDevice() {
		device.start();
		origin = now() - position;
		Scheduler.schedule(play = new Play(), 0, Thread.MAX_PRIORITY);
	}

	protected void stopDevice() {
		play = null;
		position = now() - origin;
		device.stop();
	}

	protected void rewindDevice() {
		play = null;
		index = 0;
		position = 0L;
		device.reset();
	}

	protected void closeDevice() {
		play = null;
		device.close();
	}

	protected void setDeviceVolume(int volume) {
		device.setVolume(volume);
	}

	protected long getMediaTime() {
		return (play != null ? now() - origin : position) * 1000L;
	}

	private static long now() {
		return System.nanoTime() / 1000000L;
	}
}

package malik.emulator.midp.player;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import malik.emulator.application.Run;
import malik.emulator.fileformats.sound.SoundDecoder;
import malik.emulator.microedition.media.ControlList;
import malik.emulator.util.Array;
import malik.emulator.vm.Memory;

/**
 * A player of data that its decoder takes with getData. Its controls are a VolumeControl and
 * those of the decoder. The states, the loop count and the events are kept here; the subclass
 * drives the sound device. Events go to the listeners in order, in Run's event thread.
 */
public abstract class ContentPlayer extends ControlList implements Player, SoundEncoderGetter {
	private final class Volume implements VolumeControl {
		Volume() {
		}

		public int setLevel(int level) {
			synchronized (ContentPlayer.this) {
				checkClosed();
				if ((level = SupportedPlayerFormats.midpVolumeToMIDPVolume(level)) != ContentPlayer.this.level) {
					ContentPlayer.this.level = level;
					if (state != REALIZED) {
						setDeviceVolume(SupportedPlayerFormats.midpVolumeToDeviceVolume(level));
					}
					postEvent(PlayerListener.VOLUME_CHANGED, this);
				}
				return level;
			}
		}

		public int getLevel() {
			return level;
		}
	}

	private final SoundDecoder decoder;
	private final String contentType;
	private final ArrayList<PlayerListener> listeners;
	private volatile int state;
	private int level;
	private int loopCount;
	private int loopsPlayed;

	protected ContentPlayer(SoundDecoder decoder, String contentType) {
		Control[] own = ((Controllable) decoder).getControls();
		Control[] all = new Control[own.length + 1];
		all[0] = new Volume();
		Array.copy(own, 0, all, 1, own.length);
		this.controls = all;
		this.decoder = decoder;
		this.contentType = contentType;
		this.listeners = new ArrayList<PlayerListener>();
		this.state = REALIZED;
		this.level = 100;
		this.loopCount = 1;
		Memory.report(this);
	}

	/**
	 * Decodes the data of stream; the subclass then takes what it plays from the decoder.
	 */
	public void getData(InputStream stream) throws IOException {
		decoder.loadFromInputStream(stream);
		dataLoaded();
	}

	public synchronized void prefetch() throws MediaException {
		checkClosed();
		if (state == REALIZED) {
			openDevice();
			setDeviceVolume(SupportedPlayerFormats.midpVolumeToDeviceVolume(level));
			state = PREFETCHED;
		}
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state != STARTED) {
			long time = getMediaTime();
			startDevice();
			state = STARTED;
			postEvent(PlayerListener.STARTED, Long.valueOf(time));
		}
	}

	public synchronized void stop() throws MediaException {
		checkClosed();
		if (state == STARTED) {
			stopDevice();
			state = PREFETCHED;
			postEvent(PlayerListener.STOPPED, Long.valueOf(getMediaTime()));
		}
	}

	public synchronized void close() {
		int previous;
		if ((previous = state) != CLOSED) {
			state = CLOSED;
			if (previous != REALIZED) {
				closeDevice();
			}
			postEvent(PlayerListener.CLOSED, null);
		}
	}

	public int getState() {
		return state;
	}

	public String getContentType() {
		checkClosed();
		return contentType;
	}

	/**
	 * count plays in all, -1 plays without end; the count holds until the next setLoopCount.
	 */
	public synchronized void setLoopCount(int count) {
		checkClosed();
		if (state == STARTED) {
			throw new IllegalStateException("Player.setLoopCount: проигрыватель запущен.");
		}
		if (count == 0 || count < -1) {
			throw new IllegalArgumentException("Player.setLoopCount: недопустимое значение параметра count.");
		}
		loopCount = count;
		loopsPlayed = 0;
	}

	public void addPlayerListener(PlayerListener playerListener) {
		checkClosed();
		if (playerListener != null) {
			synchronized (listeners) {
				listeners.add(playerListener);
			}
		}
	}

	/**
	 * Called by the subclass when the device has played the data to its end: the data plays again
	 * while loops are left, else the player stops at the start of its data and posts endOfMedia.
	 */
	protected final synchronized void endOfMedia() {
		if (state == CLOSED) {
			return;
		}
		long time = getMediaTime();
		rewindDevice();
		if (state == STARTED) {
			if (loopCount < 0 || ++loopsPlayed < loopCount) {
				startDevice();
				return;
			}
			loopsPlayed = 0;
			state = PREFETCHED;
			postEvent(PlayerListener.END_OF_MEDIA, Long.valueOf(time));
		}
	}

	/** Takes what is played from the decoder that has just loaded the data. */
	protected abstract void dataLoaded();

	/** Opens the sound device, positioned at the start of the data. */
	protected abstract void openDevice() throws MediaException;

	protected abstract void startDevice();

	protected abstract void stopDevice();

	/** Stops the device and puts it back at the start of the data. */
	protected abstract void rewindDevice();

	protected abstract void closeDevice();

	/** volume is the device's, 0..127. */
	protected abstract void setDeviceVolume(int volume);

	/** The position of the device in the data, in microseconds. */
	protected abstract long getMediaTime();

	private void checkClosed() {
		if (state == CLOSED) {
			throw new IllegalStateException("Player: использование после вызова метода close().");
		}
	}

	private void postEvent(final String event, final Object data) {
		final PlayerListener[] targets;
		synchronized (listeners) {
			if (listeners.isEmpty()) {
				return;
			}
			targets = listeners.toArray(new PlayerListener[listeners.size()]);
		}
		Run.getInstance().setEvent(new Runnable() {
			public void run() {
				for (PlayerListener listener : targets) {
					listener.playerUpdate(ContentPlayer.this, event, data);
				}
			}
		});
	}
}

package malik.emulator.midp.player;

import javax.microedition.media.MediaException;

import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.fileformats.sound.SoundEncoder;
import malik.emulator.fileformats.sound.sampled.wave.WaveDecoder;
import malik.emulator.fileformats.sound.sampled.wave.WaveEncoder;
import malik.emulator.media.sound.SoundPlayer;
import malik.emulator.media.sound.SoundPlayerException;
import malik.emulator.media.sound.SoundPlayerListener;
import malik.emulator.media.sound.SoundPlayerSampled;

/**
 * Plays WAVE data through a PCM player of the sound device. The 16-bit samples are packed four to
 * a long (the first in the low bits) and handed to the device in blocks of about a quarter of a
 * second; two blocks are loaded ahead, and each block the device reports as played makes room for
 * the next one.
 */
public final class SampledPlayer extends ContentPlayer implements SoundPlayerListener {
	private final WaveDecoder decoder;
	private int channels;
	private int samplesPerSecond;
	private long[] packedSamples;
	private int blockLength;
	private int blocksCount;
	private SoundPlayerSampled device;

	public SampledPlayer(WaveDecoder decoder, String contentType) {
		super(decoder, contentType);
		this.decoder = decoder;
	}

	public SoundEncoder getSoundEncoder() throws InvalidDataFormatException {
		WaveEncoder encoder = new WaveEncoder();
		encoder.setSamples(decoder.getSamplesPerSecond(), decoder.getChannels(), decoder.getSamples());
		return encoder;
	}

	/**
	 * Called by the device when it has played block blockIndex.
	 */
	public void loadBlock(SoundPlayer player, int blockIndex) {
		synchronized (this) {
			if (getState() == CLOSED) {
				return;
			}
			if (blockIndex + 2 < blocksCount) {
				loadBlock(blockIndex + 2);
			}
		}
		if (blockIndex == blocksCount - 1) {
			endOfMedia();
		}
	}

	protected void dataLoaded() {
		short[] samples = decoder.getSamples();
		long[] packed = new long[Math.max(1, (samples.length + 3) >> 2)];
		for (int i = samples.length; i-- > 0; ) {
			packed[i >> 2] |= (samples[i] & 0xffffL) << ((i & 3) << 4);
		}
		int length = (channels = decoder.getChannels()) * (samplesPerSecond = decoder.getSamplesPerSecond()) >> 4;
		blockLength = length < SoundPlayerSampled.MIN_BLOCK_LENGTH ? SoundPlayerSampled.MIN_BLOCK_LENGTH : length > SoundPlayerSampled.MAX_BLOCK_LENGTH ? SoundPlayerSampled.MAX_BLOCK_LENGTH : length;
		blocksCount = (packed.length + blockLength - 1) / blockLength;
		packedSamples = packed;
	}

	protected void openDevice() throws MediaException {
		try {
			device = SoundPlayerSampled.open(samplesPerSecond, 16, channels, blockLength);
		} catch (SoundPlayerException e) {
			throw new MediaException(e.getMessage());
		}
		device.setSoundPlayerListener(this);
		rewindDevice();
	}

	protected void startDevice() {
		device.start();
	}

	protected void stopDevice() {
		device.stop();
	}

	protected void rewindDevice() {
		device.reset();
		for (int i = 0; i < 2 && i < blocksCount; i++) {
			loadBlock(i);
		}
	}

	protected void closeDevice() {
		device.close();
	}

	protected void setDeviceVolume(int volume) {
		device.setVolume(volume);
	}

	protected long getMediaTime() {
		long blockAndPosition = device.getCurrentBlockAndPosition();
		long frames = (blockAndPosition >>> 32) * (blockLength * 4 / channels) + (int) blockAndPosition;
		return frames * 1000000L / samplesPerSecond;
	}

	private void loadBlock(int index) {
		int offset = index * blockLength;
		device.loadBlock(packedSamples, offset, Math.min(blockLength, packedSamples.length - offset));
	}
}

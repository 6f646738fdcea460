package malik.emulator.media.sound;

import malik.emulator.vm.MalikSystem;

/**
 * MIDI player backed by a system handle: it sends short messages (status in bits 16..23, the two
 * data bytes below) to the device at once. It has no blocks, so its block positions stay 0. Handle 0
 * means closed, and the calls then throw IllegalStateException.
 */
public final class SoundPlayerSynthetic implements SoundPlayerMessaged {
	public static SoundPlayerSynthetic open() throws SoundPlayerException {
		int handle;
		if ((handle = (int)MalikSystem.syscall(0, 0, 56)) == 0) {
			throw new SoundPlayerException("SoundPlayerSynthetic.open: системе не хватает памяти на создание нового MIDI-проигрывателя или система не поддерживает стандарт MIDI.");
		}
		return new SoundPlayerSynthetic(handle);
	}

	private int handle;
	private int state;

	private SoundPlayerSynthetic(int handle) {
		this.handle = handle;
		this.state = STOPPED;
	}

	public void sendMessage(int message) {
		MalikSystem.syscall(checkHandle(), message, 57);
	}

	/**
	 * The player asks for no blocks, so it never calls the listener.
	 */
	public void setSoundPlayerListener(SoundPlayerListener listener) {
	}

	public synchronized void close() {
		int h;
		if ((h = handle) != 0) {
			stop();
			handle = 0;
			state = FREED;
			MalikSystem.syscall(h, 59);
		}
	}

	public int reset() {
		stop();
		// reset all controllers on every channel
		for (int channel = 16; channel-- > 0; ) {
			sendMessage(0xb07900 | channel << 16);
		}
		return state;
	}

	public int start() {
		checkHandle();
		return state = STARTED;
	}

	public int stop() {
		// all sound off on every channel
		for (int channel = 16; channel-- > 0; ) {
			sendMessage(0xb07800 | channel << 16);
		}
		return state = STOPPED;
	}

	public int setVolume(int volume) {
		if (volume < SoundPlayer.MUTE_VOLUME) {
			volume = SoundPlayer.MUTE_VOLUME;
		} else
		if (volume > SoundPlayer.MAX_VOLUME) {
			volume = SoundPlayer.MAX_VOLUME;
		}
		return (int)MalikSystem.syscall(checkHandle(), volume, 58);
	}

	public int setCurrentBlockPosition(int samplePosition) {
		checkHandle();
		return 0;
	}

	public int getState() {
		checkHandle();
		return state;
	}

	public int getVolume() {
		// -1 queries the volume without changing it
		return (int)MalikSystem.syscall(checkHandle(), -1, 58);
	}

	public int getCurrentBlockPosition() {
		checkHandle();
		return 0;
	}

	public int getCurrentBlockIndex() {
		checkHandle();
		return 0;
	}

	public long getCurrentBlockAndPosition() {
		checkHandle();
		return 0L;
	}

	private int checkHandle() {
		int h;
		if ((h = handle) == 0) {
			throw new IllegalStateException("SoundPlayer: использование после вызова метода close().");
		}
		return h;
	}
}

package com.nokia.mid.sound;

/**
 * Told when a Sound starts (SOUND_PLAYING) or stops (SOUND_STOPPED).
 */
public interface SoundListener {
	public void soundStateChanged(Sound sound, int event);
}

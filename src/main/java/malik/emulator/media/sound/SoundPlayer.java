/*
 * Declares the controls shared by sound players: volume between MUTE_VOLUME and MAX_VOLUME,
 * position and index within the current block, start, stop and reset, a listener, and close. The
 * FREED, STARTED and STOPPED constants are declared next to getState.
 */
package malik.emulator.media.sound;

public interface SoundPlayer {
	public static final int
		MUTE_VOLUME = 0,
		MAX_VOLUME = 127
	;
	
	public int setVolume(int volume);
	public int setCurrentBlockPosition(int samplePosition);
	
	public int getVolume();
	public int getCurrentBlockPosition();
	public int getCurrentBlockIndex();
	public long getCurrentBlockAndPosition();
	
	public void setSoundPlayerListener(SoundPlayerListener listener);
	public void close();

	public static final int
		FREED = 0,					/**Плеер освобожден ресурсами*/
		STARTED = 1,				/**Плеер в состоянии проигрывания*/
		STOPPED = 2					/**Плеер в состоянии паузы*/
	;
	public int getState();
	public int start();
	public int stop();
	public int reset();
}

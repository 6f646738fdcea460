/*
 * A sound player that also accepts int messages through sendMessage.
 */
package malik.emulator.media.sound;

public interface SoundPlayerMessaged extends SoundPlayer {
	public void sendMessage(int message);
}

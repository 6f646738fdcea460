/*
 * Checked exception that SoundPlayerSampled.open throws when the system returns no player.
 */
package malik.emulator.media.sound;

public class SoundPlayerException extends java.lang.Exception {
	public SoundPlayerException() {
		super();
	}
	public SoundPlayerException(String error) {
		super(error);
	}
}

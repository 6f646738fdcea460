/*
 * Callback that SoundPlayerSampled.loadPCMBlock calls with the player and a block index.
 */
package malik.emulator.media.sound;

public interface SoundPlayerListener {
	public void loadBlock(SoundPlayer player, int blockIndex);
}

package malik.emulator.application;

/**
 * Asked by the sound device for the next block of a PCM player.
 */
public interface PlayerPCMLoadBlockHandler {
	public void loadPCMBlock(int playerPCMHandle, int blockIndex);
}

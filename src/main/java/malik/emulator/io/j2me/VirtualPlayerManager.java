package malik.emulator.io.j2me;

/**
 * Creates the players that javax.microedition.media.Manager hands out.
 */
public interface VirtualPlayerManager {
}

/*
 * Static entry to the media API for creating players, playing tones and listing formats. Each
 * method fetches the manager through getPlayerManager and delegates, so Manager keeps no state of
 * its own.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import malik.emulator.io.j2me.ImplementationManager;
import malik.emulator.io.j2me.VirtualPlayerManager;
import malik.emulator.midp.player.SupportedPlayerFormats;

/**
 * Hands each call on to the player manager registered in ImplementationManager; when none is
 * registered yet, the first call registers the emulator's own.
 */
public final class Manager {
	private Manager() {
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		return getPlayerManager().createPlayer(stream, type);
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		return getPlayerManager().createPlayer(locator);
	}

	public static void playTone(int note, int duration, int volume) throws MediaException {
		getPlayerManager().playTone(note, duration, volume);
	}

	public static String[] getSupportedContentTypes(String protocol) {
		return getPlayerManager().getSupportedContentTypes(protocol);
	}

	public static String[] getSupportedProtocols(String contentType) {
		return getPlayerManager().getSupportedProtocols(contentType);
	}

	/**
	 * Synchronized so two threads calling at once cannot both find no manager here and register
	 * two different ones; the check and the set happen under this class's lock.
	 */
	private static synchronized VirtualPlayerManager getPlayerManager() {
		VirtualPlayerManager manager;
		if ((manager = ImplementationManager.getPlayerManager()) == null) {
			// Registering the fallback lets later calls reuse the same SupportedPlayerFormats
			// instead of creating a new one each time.
			ImplementationManager.setPlayerManager(manager = new SupportedPlayerFormats());
		}
		return manager;
	}
}

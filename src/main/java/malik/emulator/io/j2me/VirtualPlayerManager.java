/*
 * Declares the media back end kept by ImplementationManager: tone playback, content types per
 * protocol and protocols per content type, and players made from a typed stream or a locator.
 */
package malik.emulator.io.j2me;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Creates the players that javax.microedition.media.Manager hands out.
 */
public interface VirtualPlayerManager {
	public void playTone(int note, int duration, int volume) throws MediaException;
	public String[] getSupportedContentTypes(String protocol);
	public String[] getSupportedProtocols(String contentType);
	public Player createPlayer(InputStream stream, String contentType) throws IOException, MediaException;
	public Player createPlayer(String locator) throws IOException, MediaException;
}

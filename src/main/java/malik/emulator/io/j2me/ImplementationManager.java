package malik.emulator.io.j2me;

import java.io.IOException;
import java.io.InputStream;

import malik.emulator.fileformats.graphics.ImageDecoder;
import malik.emulator.fileformats.graphics.jpeg.JPEGDecoder;
import malik.emulator.fileformats.graphics.pnglib.PNGDecoder;

/**
 * Hands out the parts of the implementation that the standard classes use; the start registers
 * them.
 */
public final class ImplementationManager {
	private static VirtualSystemGUI systemGUI;
	private static VirtualPlayerManager playerManager;
	private static VirtualConnectionFactory connectionFactory;

	private ImplementationManager() {
	}

	public static void setSystemGUI(VirtualSystemGUI gui) {
		systemGUI = gui;
	}

	public static VirtualSystemGUI getSystemGUI() {
		return systemGUI;
	}

	public static void setPlayerManager(VirtualPlayerManager manager) {
		playerManager = manager;
	}

	public static VirtualPlayerManager getPlayerManager() {
		return playerManager;
	}

	public static void setConnectionFactory(VirtualConnectionFactory factory) {
		connectionFactory = factory;
	}

	public static VirtualConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	/**
	 * Reads the signature of the image data at the start of stream and returns a new decoder for
	 * that format, which the caller then loads from the rest of the same stream; null for data of
	 * no known format.
	 */
	public static ImageDecoder getImageDecoder(InputStream stream) throws IOException {
		long signature = 0L;
		for (int i = 0; i < 8; i++) {
			int b;
			if ((b = stream.read()) < 0) {
				return null;
			}
			signature = signature << 8 | b;
			if (i == 1 && signature == JPEGDecoder.SIGNATURE) {
				return new JPEGDecoder();
			}
		}
		return signature == PNGDecoder.PNG_SIGNATURE ? new PNGDecoder() : null;
	}
}

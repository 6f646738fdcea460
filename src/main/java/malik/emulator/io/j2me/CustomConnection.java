package malik.emulator.io.j2me;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Base of the emulator's connections: the URL it was opened with and whether it is closed.
 */
public abstract class CustomConnection implements Connection {
	protected String url;
	protected boolean closed;

	protected CustomConnection(String url) {
		this.url = url;
	}

	/**
	 * Closing a closed connection does nothing.
	 */
	public void close() throws IOException {
		closed = true;
	}
}

package malik.emulator.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reader of characters from the byte stream that setInputStream attaches.
 */
public abstract class StreamReader extends Reader {
	private InputStream stream;

	protected StreamReader() {
	}

	protected StreamReader(Object lock) {
		super(lock);
	}

	public void setInputStream(InputStream stream) {
		synchronized (lock) {
			this.stream = stream;
		}
	}

	/**
	 * @throws IOException when no stream is attached or the reader is closed.
	 */
	protected InputStream ensureOpen() throws IOException {
		InputStream result;
		if ((result = stream) == null) {
			throw new IOException("StreamReader: поток закрыт.");
		}
		return result;
	}

	public void close() throws IOException {
		InputStream stream;
		synchronized (lock) {
			stream = this.stream;
			this.stream = null;
		}
		if (stream != null) {
			stream.close();
		}
	}
}

package malik.emulator.i18n;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writer of characters into the byte stream that setOutputStream attaches.
 */
public abstract class StreamWriter extends Writer {
	private OutputStream stream;

	protected StreamWriter(Object lock) {
		super(lock);
	}

	public void setOutputStream(OutputStream stream) {
		synchronized (lock) {
			this.stream = stream;
		}
	}

	/**
	 * @throws IOException when no stream is attached or the writer is closed.
	 */
	protected OutputStream getOutputStream() throws IOException {
		OutputStream result;
		if ((result = stream) == null) {
			throw new IOException("StreamWriter: поток закрыт.");
		}
		return result;
	}

	public void flush() throws IOException {
		getOutputStream().flush();
	}

	public void close() throws IOException {
		OutputStream stream;
		synchronized (lock) {
			stream = this.stream;
			this.stream = null;
		}
		if (stream != null) {
			stream.close();
		}
	}
}

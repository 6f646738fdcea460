/*
 * StreamReader that lets subclasses reach the attached stream through getInputStream.
 */
package malik.emulator.i18n;

import java.io.IOException;
import java.io.InputStream;

public abstract class MarkableStreamReader extends StreamReader {
	protected MarkableStreamReader(Object lock) {
		super(lock);
	}

	/**
	 * Fails just as ensureOpen does when nothing is attached.
	 */
	protected InputStream getInputStream() throws IOException {
		return ensureOpen();
	}
}

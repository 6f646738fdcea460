package malik.emulator.io.jar;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import malik.emulator.io.cloud.FileInputStream;

/**
 * Reads a resource of the MIDlet suite: the file at primaryPath in the emulator's file system, or
 * else the suite's resource at fallbackPath. Opening never throws: checkOpenError tells whether
 * neither was found, and reading then fails the same way.
 */
public class ResourceStream extends FilterInputStream {
	private final IOException openError;

	public ResourceStream(String primaryPath, String fallbackPath) {
		super(null);
		IOException error = null;
		FileInputStream file = new FileInputStream(primaryPath);
		try {
			file.checkOpenError();
			in = file;
		} catch (IOException e) {
			// The suite's classes and resources are on the class loader of the emulator's own.
			if ((in = getClass().getResourceAsStream(fallbackPath)) == null) {
				error = new FileNotFoundException("ResourceStream: \u0440\u0435\u0441\u0443\u0440\u0441 " + fallbackPath + " \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d.");
				in = InputStream.nullInputStream();
			}
		}
		openError = error;
	}

	public void checkOpenError() throws IOException {
		if (openError != null) {
			throw openError;
		}
	}

	public int read() throws IOException {
		checkOpenError();
		return super.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		checkOpenError();
		return super.read(b, off, len);
	}
}

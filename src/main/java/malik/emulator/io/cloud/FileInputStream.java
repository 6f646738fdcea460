package malik.emulator.io.cloud;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file of the emulator's file system. Opening never throws: checkOpenError tells whether
 * it failed, and reading a file that did not open fails the same way.
 */
public class FileInputStream extends FilterInputStream {
	/** Why opening failed, or null. */
	protected IOException openError;

	public FileInputStream(String path) {
		super(null);
		try {
			java.io.File file = CloudFileSystem.getFile(path);
			if (file == null) {
				throw new FileNotFoundException(String.valueOf(path));
			}
			in = new java.io.FileInputStream(file);
		} catch (IOException e) {
			openError = e;
			in = InputStream.nullInputStream();
		}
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

package malik.emulator.io.cloud;

import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a file of the emulator's file system, making its folders as needed. Opening never
 * throws: checkOpenError tells whether it failed, and writing to a file that did not open fails
 * the same way.
 */
public class FileOutputStream extends FilterOutputStream {
	private final IOException openError;

	public FileOutputStream(String path) {
		super(null);
		IOException error = null;
		try {
			java.io.File file = CloudFileSystem.getFile(path);
			if (file == null) {
				throw new FileNotFoundException(String.valueOf(path));
			}
			file.getAbsoluteFile().getParentFile().mkdirs();
			out = new java.io.FileOutputStream(file);
		} catch (IOException e) {
			error = e;
			out = OutputStream.nullOutputStream();
		}
		openError = error;
	}

	public void checkOpenError() throws IOException {
		if (openError != null) {
			throw openError;
		}
	}

	public void write(int b) throws IOException {
		checkOpenError();
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		checkOpenError();
		out.write(b, off, len);
	}
}

package malik.emulator.io.jar;

import java.io.InputStream;

import malik.emulator.io.cloud.FileInputStream;

/**
 * Reads a resource of the MIDlet suite: the file at primaryPath in the emulator's file system, or
 * else the suite's resource at fallbackPath. Opening never throws: checkOpenError tells whether
 * neither was found, and reading then fails the same way.
 */
public class ResourceStream extends FileInputStream {
	public ResourceStream(String primaryPath, String fallbackPath) {
		super(primaryPath);
		InputStream resource;
		// The suite's classes and resources are on the class loader of the emulator's own.
		if (openError != null && (resource = getClass().getResourceAsStream(fallbackPath)) != null) {
			in = resource;
			openError = null;
		}
	}
}

package javax.microedition.io;

import java.io.IOException;

import malik.emulator.io.j2me.ImplementationManager;

/**
 * Opens connections by URL through the connection factory that the start registers.
 */
public class Connector {
	public static final int READ = 1;
	public static final int WRITE = 2;
	public static final int READ_WRITE = READ | WRITE;

	private Connector() {
	}

	public static Connection open(String name) throws IOException {
		return open(name, READ_WRITE);
	}

	public static Connection open(String name, int mode) throws IOException {
		return ImplementationManager.getConnectionFactory().openConnection(name, mode, false);
	}
}

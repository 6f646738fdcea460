package malik.emulator.io.j2me;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * A connection that receives on a local port of its protocol.
 */
public interface InboundConnection extends Connection {
	public String getProtocol() throws IOException;

	public int getLocalPort() throws IOException;
}

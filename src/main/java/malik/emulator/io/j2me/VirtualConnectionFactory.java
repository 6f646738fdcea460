package malik.emulator.io.j2me;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Opens the connections that javax.microedition.io.Connector hands out.
 */
public interface VirtualConnectionFactory {
	public Connection openConnection(String url, int mode, boolean timeouts) throws IOException;

	public void closeConnection(Connection connection) throws IOException;

	/**
	 * Queues event to run on the factory's own thread, after the events queued before it.
	 */
	public void setEvent(Runnable event);

	/**
	 * The open connection receiving on localPort of protocol, or null.
	 */
	public InboundConnection getInboundConnection(String protocol, int localPort);
}

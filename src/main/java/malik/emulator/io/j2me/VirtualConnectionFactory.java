package malik.emulator.io.j2me;

/**
 * Opens the connections that javax.microedition.io.Connector hands out.
 */
public interface VirtualConnectionFactory {
}

/*
 * A MediaException subtype, built with or without a message, that callers can throw and catch on
 * its own.
 */
package malik.emulator.microedition.system.player;

import javax.microedition.media.MediaException;

public class BankQueryNotSupportedException extends MediaException {

    public BankQueryNotSupportedException() {
    }

    public BankQueryNotSupportedException(String message) {
        super(message);
    }
}

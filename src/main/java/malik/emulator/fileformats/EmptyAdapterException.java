/*
 * IOException subtype that can only be constructed with a message.
 */
package malik.emulator.fileformats;

import java.io.IOException;

public class EmptyAdapterException extends IOException {
	public EmptyAdapterException(String message) {
		super(message);
	}
}

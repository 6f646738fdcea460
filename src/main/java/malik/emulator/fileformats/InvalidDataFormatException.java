/*
 * IOException subtype, built with a message, that UnsupportedDataException extends.
 */
package malik.emulator.fileformats;

import java.io.IOException;

public class InvalidDataFormatException extends IOException {
	public InvalidDataFormatException(String message) {
		super(message);
	}
}

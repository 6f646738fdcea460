/*
 * InvalidDataFormatException subtype that can only be constructed with a message.
 */
package malik.emulator.fileformats;

public class UnsupportedDataException extends InvalidDataFormatException {
	public UnsupportedDataException(String message) {
		super(message);
	}
}

/*
 * Adds low-byte-first writes to DataOutputStream.
 */
package malik.emulator.fileformats;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Adds little-endian writes.
 */
public class ExtendedDataOutputStream extends DataOutputStream {
	public ExtendedDataOutputStream(OutputStream stream) {
		super(stream);
	}

	public final void writeShortLE(int value) throws IOException {
		// write keeps only the low byte, so 0x1234 gives 0x34, then 0x12.
		write(value);
		write(value >> 8);
	}

	public final void writeIntLE(int value) throws IOException {
		writeShortLE(value);
		// So 0x11223344 goes out as 44 33 22 11.
		writeShortLE(value >> 16);
	}
}

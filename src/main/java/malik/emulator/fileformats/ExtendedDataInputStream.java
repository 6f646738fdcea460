package malik.emulator.fileformats;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Adds little-endian reads. Nothing is buffered, so the source stream stays at the same position.
 */
public class ExtendedDataInputStream extends DataInputStream {
	public ExtendedDataInputStream(InputStream stream) {
		super(stream);
	}

	public final InputStream getSourceStream() {
		return in;
	}

	public final int readUnsignedShortLE() throws IOException {
		int b0 = readUnsignedByte();
		return readUnsignedByte() << 8 | b0;
	}

	public final int readIntLE() throws IOException {
		return readUnsignedShortLE() | readUnsignedShortLE() << 16;
	}

	/**
	 * Skips until quantity bytes are passed or the stream ends.
	 */
	public long skip(long quantity) throws IOException {
		long result = 0L;
		for (long count; result < quantity; result += count) {
			if ((count = in.skip(quantity - result)) <= 0L) {
				if (in.read() < 0) {
					break;
				}
				count = 1L;
			}
		}
		return result;
	}
}

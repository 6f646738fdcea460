/*
 * Static helpers that compress and decompress whole byte arrays in one call through the JDK's
 * Deflater and Inflater.
 */
package malik.emulator.compression.zlib;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compression in the zlib format (RFC 1950).
 */
public final class Zlib {
	private Zlib() {
	}

	/**
	 * @param level 0 (none) to 9 (best).
	 */
	public static byte[] compress(byte[] src, int level) {
		Deflater deflater = new Deflater(level);
		deflater.setInput(src);
		deflater.finish();
		ByteArrayOutputStream result = new ByteArrayOutputStream(src.length / 2 + 64);
		byte[] buffer = new byte[0x10000];
		// After finish, deflate keeps emitting until the whole stream is out.
		while (!deflater.finished()) {
			result.write(buffer, 0, deflater.deflate(buffer));
		}
		// Frees native zlib memory now rather than at garbage collection.
		deflater.end();
		return result.toByteArray();
	}

	/**
	 * @return the decompressed data, or null when src is not complete zlib data.
	 */
	public static byte[] decompress(byte[] src) {
		Inflater inflater = new Inflater();
		inflater.setInput(src);
		ByteArrayOutputStream result = new ByteArrayOutputStream(src.length * 4 + 64);
		byte[] buffer = new byte[0x10000];
		try {
			while (!inflater.finished()) {
				int count = inflater.inflate(buffer);
				// No output while waiting for input means src ended early, and a needed dictionary
				// is never supplied here, so both cases return null rather than loop forever.
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					return null;
				}
				result.write(buffer, 0, count);
			}
		} catch (DataFormatException e) {
			return null;
		} finally {
			// Also runs on the null returns.
			inflater.end();
		}
		return result.toByteArray();
	}
}

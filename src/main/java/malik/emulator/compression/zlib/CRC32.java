/*
 * Checksum32 backed by the JDK's java.util.zip.CRC32.
 */
package malik.emulator.compression.zlib;

public class CRC32 implements Checksum32 {
	private final java.util.zip.CRC32 sum = new java.util.zip.CRC32();

	public CRC32() {
	}

	public void reset() {
		sum.reset();
	}

	public void update(byte[] src, int offset, int length) {
		sum.update(src, offset, length);
	}

	public int value() {
		// The cast keeps the low 32 bits, so a CRC of 0x80000000 or more comes out negative.
		return (int) sum.getValue();
	}
}

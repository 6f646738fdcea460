/*
 * Running 32-bit checksum: reset it, feed byte ranges with update, then read value.
 */
package malik.emulator.compression.zlib;

public interface Checksum32 {
	public void reset();
	public void update(byte[] src, int offset, int length);
	public int value();
}

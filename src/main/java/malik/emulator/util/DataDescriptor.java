package malik.emulator.util;

/**
 * Describes a block of data for the virtual machine: its address and its length.
 */
public final class DataDescriptor extends SystemDescriptor {
	public int address;
	public int length;

	public DataDescriptor() {
	}

	public void setDataInfo(int address, int length) {
		this.address = address;
		this.length = length;
	}
}

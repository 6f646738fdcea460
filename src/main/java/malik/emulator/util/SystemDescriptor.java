package malik.emulator.util;

import malik.emulator.vm.MalikSystem;

/**
 * A structure handed to the virtual machine by its address: the machine reads and writes its int
 * fields in declaration order, superclass first.
 */
public abstract class SystemDescriptor {
	protected SystemDescriptor() {
	}

	public final int getDescriptorAddress() {
		return MalikSystem.getObjectAddress(this);
	}
}

package malik.emulator.util;

import malik.emulator.vm.MalikSystem;

/**
 * Operations on arrays of any element type.
 */
public final class Array {
	private Array() {
	}

	/**
	 * Copies as System.arraycopy does, overlapping ranges included.
	 */
	public static void copy(Object src, int srcOffset, Object dst, int dstOffset, int length) {
		System.arraycopy(src, srcOffset, dst, dstOffset, length);
	}

	public static void copyReferences(Object[] src, int srcOffset, Object[] dst, int dstOffset, int length) {
		System.arraycopy(src, srcOffset, dst, dstOffset, length);
	}

	public static void fill(int[] array, int offset, int length, int value) {
		java.util.Arrays.fill(array, offset, offset + length, value);
	}

	/**
	 * @return the first index from offset upwards that holds value, or -1.
	 */
	public static int findf(int[] array, int offset, int value) {
		for (int i = offset, len = array.length; i < len; i++) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the first index from offset downwards that holds value, or -1.
	 */
	public static int findb(int[] array, int offset, int value) {
		for (int i = offset; i >= 0; i--) {
			if (array[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The address of the first element of an array, or of the first character of a string, for the
	 * virtual machine.
	 */
	public static int getFirstElementAddress(Object array) {
		return MalikSystem.getObjectAddress(array);
	}

	/**
	 * The int array of the virtual machine that starts at address, such as the screen buffer.
	 */
	public static int[] createSystemIntArray(int address, int length) {
		int[] result = MalikSystem.getIntArrayAt(address);
		if (result.length < length) {
			throw new ArrayIndexOutOfBoundsException("Array.createSystemIntArray: длина больше системного массива.");
		}
		return result;
	}
}

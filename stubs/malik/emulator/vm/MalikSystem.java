/*
 * Stand-in for the original virtual machine: its native calls. syscall(argument, number) runs the
 * system call of that number; descriptors, arrays and strings are passed by their addresses in the
 * simulated address space (AddressSpace).
 */
package malik.emulator.vm;

public final class MalikSystem {
	private static final ThreadLocal<int[]> LOCAL_VARIABLE = new ThreadLocal<int[]>() {
		protected int[] initialValue() {
			return new int[1];
		}
	};

	private MalikSystem() {
	}

	/**
	 * The address of a copy of value, valid in this thread until its next call.
	 */
	public static int getLocalVariableAddress(int value) {
		int[] variable = LOCAL_VARIABLE.get();
		variable[0] = value;
		return AddressSpace.addressOf(variable);
	}

	/** The address of an array's first element, of a string's first character or of a descriptor. */
	public static int getObjectAddress(Object object) {
		return AddressSpace.addressOf(object);
	}

	/** The int array that starts at this address, as the screen buffer that call 34 describes. */
	public static int[] getIntArrayAt(int address) {
		int[] offset = new int[1];
		Object result = AddressSpace.objectAt(address, offset);
		if (!(result instanceof int[]) || offset[0] != 0) {
			throw new IllegalArgumentException("MalikSystem.getIntArrayAt: no int array at 0x" + Integer.toHexString(address));
		}
		return (int[]) result;
	}

	public static long syscall(long argument, int number) {
		switch (number) {
			case 32:
				Screen.show();
				return 0L;
			case 34:
				Screen.describe((int) (argument >>> 32));
				return 0L;
			case 36:
				return Raster.elementSizes((int) argument);
			case 37:
				Raster.drawElement((int) argument);
				return 0L;
			case 38:
				return Raster.systemColor((int) argument);
			case 39:
				Raster.draw((int) argument);
				return 0L;
			case 40:
				return Fonts.count();
			case 41:
				return Fonts.metrics((int) argument);
			case 42:
				return Fonts.width((int) (argument >>> 32), (int) argument);
			case 43:
				return Fonts.name((int) argument, (int) (argument >>> 32));
			case 45:
				Fonts.draw((int) argument);
				return 0L;
			case 55:
			case 59:
				Sound.close((int) argument);
				return 0L;
			default:
				throw new IllegalArgumentException("MalikSystem.syscall: unknown system call " + number);
		}
	}

	/** The sound device's calls (Sound): 48-54 for PCM players, 56-58 for MIDI players. */
	public static long syscall(int argument1, int argument2, int number) {
		if (number >= 48 && number <= 58 && number != 55) {
			return Sound.call(argument1, argument2, number);
		}
		throw new IllegalArgumentException("MalikSystem.syscall: unknown system call " + number);
	}
}

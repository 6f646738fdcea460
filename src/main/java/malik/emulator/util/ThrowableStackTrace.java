package malik.emulator.util;

/**
 * The switch for stack traces: while it is off, an exception that ends a thread is reported by
 * its text alone.
 */
public final class ThrowableStackTrace {
	private static volatile boolean enabled = true;

	private ThrowableStackTrace() {
	}

	public static void enable(boolean enable) {
		enabled = enable;
	}

	public static boolean enabled() {
		return enabled;
	}

	/** Prints throwable to System.err, with its stack trace while the switch is on. */
	public static void print(Throwable throwable) {
		if (enabled) {
			throwable.printStackTrace();
		} else {
			System.err.println(throwable);
		}
	}
}

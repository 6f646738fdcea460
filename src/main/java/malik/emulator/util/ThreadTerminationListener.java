package malik.emulator.util;

/**
 * Told when a thread ends: throwable is what ended it, or null for a normal end.
 */
public interface ThreadTerminationListener {
	public void threadTerminated(Thread thread, Throwable throwable);
}

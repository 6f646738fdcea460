/*
 * Stand-in for the original virtual machine: its memory queries. The sizes come from Runtime; a
 * JVM heap cannot be walked, so getAllObjects returns the live objects reported to report(), which
 * the program's Image and Player classes call for each new instance.
 */
package malik.emulator.vm;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class Memory {
	private static final ArrayList<WeakReference<Object>> OBJECTS = new ArrayList<WeakReference<Object>>();

	private Memory() {
	}

	public static int getTotal() {
		return (int) Math.min(Runtime.getRuntime().totalMemory(), Integer.MAX_VALUE);
	}

	public static int getFree() {
		return (int) Math.min(Runtime.getRuntime().freeMemory(), Integer.MAX_VALUE);
	}

	/** Collects garbage and returns how many bytes that freed. */
	public static long getCollected() {
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		runtime.gc();
		return Math.max(0L, used - (runtime.totalMemory() - runtime.freeMemory()));
	}

	public static synchronized void report(Object object) {
		OBJECTS.add(new WeakReference<Object>(object));
	}

	public static synchronized Object[] getAllObjects() {
		ArrayList<Object> result = new ArrayList<Object>();
		for (Iterator<WeakReference<Object>> i = OBJECTS.iterator(); i.hasNext();) {
			Object object = i.next().get();
			if (object == null) {
				i.remove();
			} else {
				result.add(object);
			}
		}
		return result.toArray();
	}
}

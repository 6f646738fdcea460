/*
 * Stand-in for the original virtual machine: its simulated address space. An array, a string or a
 * descriptor handed to the machine gets an int address; base + byte offset leads back to the same
 * element. A descriptor's int fields are read in declaration order, superclass first, 4 bytes each.
 * The addresses of objects that are no longer reachable are reused.
 */
package malik.emulator.vm;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

final class AddressSpace {
	private static final int START = 0x10000;
	private static final int LIMIT = 0x7FFF0000;

	/** A registered object, weakly held; equal only to the same object. */
	private static final class Region extends WeakReference<Object> {
		final int base;
		final int size;
		final int hash;
		final Field[] fields;

		Region(Object object, int base, int size, Field[] fields, ReferenceQueue<Object> queue) {
			super(object, queue);
			this.base = base;
			this.size = size;
			this.hash = System.identityHashCode(object);
			this.fields = fields;
		}

		public int hashCode() {
			return hash;
		}

		public boolean equals(Object other) {
			return other == this || other instanceof Region && ((Region) other).get() == get() && get() != null;
		}
	}

	/** Looks an object up by identity. */
	private static final class Key {
		final Object object;

		Key(Object object) {
			this.object = object;
		}

		public int hashCode() {
			return System.identityHashCode(object);
		}

		public boolean equals(Object other) {
			return other instanceof Region && ((Region) other).get() == object;
		}
	}

	private static final TreeMap<Integer, Region> regions = new TreeMap<Integer, Region>();
	private static final HashMap<Object, Region> byObject = new HashMap<Object, Region>();
	private static final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();
	private static final Map<Class<?>, Field[]> layouts = new HashMap<Class<?>, Field[]>();
	private static long next = START;

	private AddressSpace() {
	}

	static synchronized int addressOf(Object object) {
		if (object == null) {
			throw new NullPointerException("AddressSpace.addressOf: object is null");
		}
		Region region = byObject.get(new Key(object));
		if (region == null) {
			Field[] fields = null;
			int size;
			if (object instanceof String) {
				size = ((String) object).length() << 1;
			} else if (object.getClass().isArray()) {
				size = java.lang.reflect.Array.getLength(object) * elementSize(object);
			} else {
				fields = layout(object.getClass());
				size = fields.length << 2;
			}
			region = new Region(object, allocate(Math.max(size, 8)), size, fields, queue);
			regions.put(region.base, region);
			byObject.put(region, region);
		}
		return region.base;
	}

	/** The object registered at this address or the one containing it; its byte offset goes to offset[0]. */
	static synchronized Object objectAt(int address, int[] offset) {
		Map.Entry<Integer, Region> entry = regions.floorEntry(address);
		Object object;
		if (entry == null || (object = entry.getValue().get()) == null || address - entry.getKey() >= Math.max(entry.getValue().size, 1)) {
			throw new IllegalArgumentException("AddressSpace: no object at 0x" + Integer.toHexString(address));
		}
		offset[0] = address - entry.getKey();
		return object;
	}

	static int readInt(int address) {
		int[] offset = new int[1];
		Object object = objectAt(address, offset);
		if (object instanceof int[]) {
			return ((int[]) object)[offset[0] >> 2];
		}
		return (Integer) access(object, offset[0], null);
	}

	static void writeInt(int address, int value) {
		int[] offset = new int[1];
		Object object = objectAt(address, offset);
		if (object instanceof int[]) {
			((int[]) object)[offset[0] >> 2] = value;
		} else {
			access(object, offset[0], value);
		}
	}

	/** A UTF-16 code unit of a char array or a string. */
	static int readChar(int address) {
		int[] offset = new int[1];
		Object object = objectAt(address, offset);
		return object instanceof String ? ((String) object).charAt(offset[0] >> 1) : ((char[]) object)[offset[0] >> 1];
	}

	private static Object access(Object descriptor, int offset, Integer value) {
		Field field = layout(descriptor.getClass())[offset >> 2];
		try {
			if (value == null) {
				return field.getInt(descriptor);
			}
			field.setInt(descriptor, value);
			return value;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int elementSize(Object array) {
		Class<?> type = array.getClass().getComponentType();
		return type == byte.class || type == boolean.class ? 1 : type == char.class || type == short.class ? 2 : type == long.class || type == double.class ? 8 : 4;
	}

	private static synchronized Field[] layout(Class<?> type) {
		Field[] result = layouts.get(type);
		if (result == null) {
			ArrayList<Field> fields = new ArrayList<Field>();
			if (type.getSuperclass() != null) {
				fields.addAll(java.util.Arrays.asList(layout(type.getSuperclass())));
			}
			for (Field field : type.getDeclaredFields()) {
				if (field.getType() == int.class && !Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
			layouts.put(type, result = fields.toArray(new Field[0]));
		}
		return result;
	}

	/** First fit from the last allocation on, wrapping round once. */
	private static int allocate(int size) {
		for (Object dead; (dead = queue.poll()) != null;) {
			Region region = (Region) dead;
			regions.remove(region.base, region);
			byObject.remove(region);
		}
		size = size + 7 & ~7;
		long address = next;
		boolean wrapped = false;
		while (true) {
			if (address + size > LIMIT) {
				if (wrapped) {
					throw new OutOfMemoryError("AddressSpace: no room for " + size + " bytes");
				}
				wrapped = true;
				address = START;
			}
			Map.Entry<Integer, Region> below = regions.floorEntry((int) address);
			if (below != null && below.getKey() + (long) Math.max(below.getValue().size, 8) > address) {
				address = below.getKey() + ((long) Math.max(below.getValue().size, 8) + 7 & ~7);
				continue;
			}
			Map.Entry<Integer, Region> above = regions.higherEntry((int) address);
			if (above != null && above.getKey() < address + size) {
				address = above.getKey() + ((long) Math.max(above.getValue().size, 8) + 7 & ~7);
				continue;
			}
			next = address + size;
			return (int) address;
		}
	}
}

package malik.emulator.midp;

/**
 * A named set of the key codes of the first seven device keys: up, down, left, right, select,
 * left soft key, right soft key.
 */
public final class KeyCodeSet {
	private final String name;
	private final int[] keyCodes;

	public KeyCodeSet(String name, int up, int down, int left, int right, int select, int leftSoft, int rightSoft) {
		this.name = name;
		this.keyCodes = new int[] { up, down, left, right, select, leftSoft, rightSoft };
	}

	public String getName() {
		return name;
	}

	public int[] getKeyCodesAsArray() {
		return keyCodes.clone();
	}
}

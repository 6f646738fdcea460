/*
 * Minimal contract for something that can be emptied and asked if empty.
 */
package malik.emulator.fileformats;

public interface DataHolder {
	public void clear();
	public boolean isEmpty();
}

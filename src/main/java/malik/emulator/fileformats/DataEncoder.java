/*
 * Combines saving to a stream with clearing and emptiness checks.
 */
package malik.emulator.fileformats;

public interface DataEncoder extends OutputAdapter, DataHolder {
}

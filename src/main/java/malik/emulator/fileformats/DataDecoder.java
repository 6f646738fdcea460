/*
 * Combines loading from a stream with clearing and emptiness checks.
 */
package malik.emulator.fileformats;

public interface DataDecoder extends InputAdapter, DataHolder {
}

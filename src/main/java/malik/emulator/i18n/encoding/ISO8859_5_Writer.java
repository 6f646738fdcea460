/*
 * Encodes characters with ISO8859_5_Codec, which OneByteWriter derives from this class name.
 */
package malik.emulator.i18n.encoding;

public class ISO8859_5_Writer extends OneByteWriter {

}

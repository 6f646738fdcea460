/*
 * Decodes bytes with ISO8859_1_Codec, which OneByteReader derives from this class name.
 */
package malik.emulator.i18n.encoding;

public class ISO8859_1_Reader extends OneByteReader {

}

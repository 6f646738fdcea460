/*
 * Decodes bytes with CP1251_Codec, the class OneByteReader derives from this name.
 */
package malik.emulator.i18n.encoding;

public class CP1251_Reader extends OneByteReader {

}

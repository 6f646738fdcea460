/*
 * Encodes characters with CP1251_Codec, the class OneByteWriter derives from this name.
 */
package malik.emulator.i18n.encoding;

public class CP1251_Writer extends OneByteWriter {

}

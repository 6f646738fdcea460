/*
 * A code page 819 codec that maps every value exactly as the inherited ISO8859_1_Codec does.
 */
package malik.emulator.i18n.encoding;

public class CP819_Codec extends ISO8859_1_Codec {

}

/*
 * Encodes with CP819_Codec, derived from this class name, rather than with ISO8859_1_Codec.
 */
package malik.emulator.i18n.encoding;

public class CP819_Writer extends ISO8859_1_Writer {

}

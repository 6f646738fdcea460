/*
 * Decodes non-interlaced PNG data by forwarding all arguments to PNGDecoder.decodeNormal. That
 * method reverses each line's filter in place inside stream and unwraps the line into imageData,
 * row by row.
 */
package malik.emulator.fileformats.graphics.png;

final class DecodeNormal extends DecodeMethod {
  /*
  *******************************************************************************
  * Конструкция / деструкция объекта                                            *
  ******************************************************************************/
  public DecodeNormal() {
  }

  /*
  *******************************************************************************
  * Методы класса DecodeNormal                                                  *
  *******************************************************************************/
  public int decode(byte[] stream, int offset, int pixelType, int bitDepth, int components, byte[] imageData, int imageWidth, int imageHeight, UnwrapMethod method) {
    // The returned offset points just past the last line's bytes.
    return PNGDecoder.decodeNormal(stream, offset, pixelType, bitDepth, components, imageData, imageWidth, imageHeight, method);
  }
}

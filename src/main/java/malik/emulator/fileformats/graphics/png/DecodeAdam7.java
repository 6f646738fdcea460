/*
 * Decodes interlaced PNG data by passing every argument unchanged to PNGDecoder.decodeAdam7. That
 * method decodes the seven reduced images one after another and scatters them into imageData.
 */
package malik.emulator.fileformats.graphics.png;

final class DecodeAdam7 extends DecodeMethod {
  /*
  *******************************************************************************
  * Конструкция / деструкция объекта                                            *
  ******************************************************************************/
  public DecodeAdam7() {
  }

  /*
  *******************************************************************************
  * Методы класса DecodeAdam7                                                   *
  *******************************************************************************/
  public int decode(byte[] stream, int offset, int pixelType, int bitDepth, int components, byte[] imageData, int imageWidth, int imageHeight, UnwrapMethod method) {
    // The returned value is the stream offset just past the last non-empty pass.
    return PNGDecoder.decodeAdam7(stream, offset, pixelType, bitDepth, components, imageData, imageWidth, imageHeight, method);
  }
}

/*
 * PNGDecoder picks one of these strategies from the header's interlace byte and calls it once at
 * IEND with the inflated data. decode must undo the line filters from offset on, fill imageData
 * and return the offset after the bytes it consumed.
 */
package malik.emulator.fileformats.graphics.png;

/**
 * imageData must already be sized to width * height * components bytes, the layout readPixel reads
 * afterwards.
 */
abstract class DecodeMethod {
  /*
  *******************************************************************************
  * Конструкция / деструкция объекта                                            *
  ******************************************************************************/
  public DecodeMethod() {
  }

  /*
  *******************************************************************************
  * Методы класса DecodeMethod                                                  *
  *******************************************************************************/
  public abstract int decode(byte[] stream, int offset, int pixelType, int bitDepth, int components, byte[] imageData, int imageWidth, int imageHeight, UnwrapMethod method);
}

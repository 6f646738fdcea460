/*
 * Decodes a PNG byte stream into one ARGB int per pixel. loadFromDataStream reads chunks in
 * sequence and keeps the header fields, palette, transparency, gamma table and IDAT bytes in
 * locals. At IEND it inflates the collected data with Zlib and hands it to a DecodeMethod, which
 * undoes the per-line filters and drives an UnwrapMethod that fills a buffer of one byte per
 * component. readPixel then turns each pixel into ARGB through the gamma table, and only then are
 * width, height and pixels stored for the getters.
 */
package malik.emulator.fileformats.graphics.png;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import malik.emulator.compression.zlib.Zlib;
import malik.emulator.fileformats.ExtendedDataInputStream;
import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.fileformats.UnsupportedDataException;
import malik.emulator.fileformats.graphics.ImageDecoder;
import malik.emulator.util.Array;

public final class PNGDecoder implements ImageDecoder {
  /*
  *******************************************************************************
  * Данные класса PNGDecoder                                                    *
  *******************************************************************************/
  public static final long SIGNATURE = -8552249625308161526L;
  /**
   * Chunk types are read with readInt as 32-bit values and matched against these constants in
   * loadFromDataStream's switch.
   */
  private static final int IHDR = 1229472850;
  private static final int GAMA = 1732332865;
  private static final int PLTE = 1347179589;
  private static final int TRNS = 1951551059;
  private static final int IDAT = 1229209940;
  private static final int IEND = 1229278788;

  /*
  *******************************************************************************
  * Данные объекта PNGDecoder                                                   *
  *******************************************************************************/
  private int width;

  private int height;

  /**
   * One ARGB int per pixel in row order; stays null until a load completes, and clear sets it back
   * to null.
   */
  private int[] pixels;

  /*
  *******************************************************************************
  * Внутренние методы класса PNGDecoder                                         *
  *******************************************************************************/
  static int decodeNormal(byte[] stream, int offset, int pixelType, int bitDepth, int components, byte[] imageData, int imageWidth, int imageHeight, UnwrapMethod method) {
    /* определение размера масок */
    int upDistance = getLineSize(pixelType, bitDepth, components, imageWidth);
    // bpp is the distance back to the matching byte of the left pixel, at least 1. So for depths
    // below 8 the left neighbour is simply the previous byte.
    int bpp = getFilterSize(pixelType, bitDepth, components);
    int total = imageWidth * components;
    // lineSize keeps the data bytes per line, while upDistance becomes lineSize + 1 because each
    // stored line starts with a filter byte. Example: RGB at 8 bits and width 10 gives lineSize 30
    // and upDistance 31.
    int lineSize = upDistance++;
    int outOffset = 0;
    // Filters are undone in place, so Up, Average and Paeth read a line above that is already
    // reconstructed; this requires the top-down order.
    for (int i = 0; i < imageHeight; i++) {
      /* фильтрация исходного потока */
      switch (stream[offset++]) {
        // The filter byte is read signed; 0 and any value not listed leave the line unchanged.
        case 1:
          /* обработка метода 'Sub' */
          int lim = offset + lineSize;
          // The first bpp bytes have no left neighbour, which counts as 0, so they stay as they
          // are.
          for (int j = offset + bpp; j < lim; j++) {
            stream[j] += stream[j - bpp];
          }
          break;
        case 2:
          /* обработка метода 'Up' */
          if (i > 0) {
            // On the first line the row above counts as zeros, so Up is skipped and j - upDistance
            // never reaches before the data.
            lim = offset + lineSize;
            for (int j = offset; j < lim; j++) {
              stream[j] += stream[j - upDistance];
            }
          }
          break;
        case 3:
          /* обработка метода 'Average' */
          if (i > 0) {
            lim = offset + bpp;
            int j;
            // Bytes with no left neighbour add half the byte above. & 0xFF makes bytes unsigned,
            // so 200 and 100 average to 150.
            for (j = offset; j < lim; j++) {
              stream[j] += (stream[j - upDistance] & 0xFF) >> 1;
            }
            lim = offset + lineSize;
            for (; j < lim; j++) {
              stream[j] += ((stream[j - upDistance] & 0xFF) + (stream[j - bpp] & 0xFF)) >> 1;
            }
          } else {
            // On the first line the byte above is 0, so only half the left byte is added.
            lim = offset + lineSize;
            for (int j = offset + bpp; j < lim; j++) {
              stream[j] += (stream[j - bpp] & 0xFF) >> 1;
            }
          }
          break;
        case 4:
          /* обработка метода 'Paeth' */
          if (i > 0) {
            lim = offset + bpp;
            int j;
            // With left and upper-left both 0 the predictor yields the byte above. For b = 50: p =
            // 50, pa = 50, pb = 0, pc = 50, so b wins.
            for (j = offset; j < lim; j++) {
              stream[j] += paethPredictor(0, stream[j - upDistance] & 0xFF, 0);
            }
            lim = offset + lineSize;
            for (; j < lim; j++) {
              stream[j] += paethPredictor(stream[j - bpp] & 0xFF, stream[j - upDistance] & 0xFF, stream[j - bpp - upDistance] & 0xFF);
            }
          } else {
            lim = offset + lineSize;
            // With the row above all zero, pa is 0 and the predictor returns the left byte, the
            // same as Sub.
            for (int j = offset + bpp; j < lim; j++) {
              stream[j] += paethPredictor(stream[j - bpp] & 0xFF, 0, 0);
            }
          }
          break;
      }
      /* раскрытие изображения */
      method.unwrap(stream, offset, imageData, outOffset, total);
      offset += lineSize;
      outOffset += total;
    }
    // offset now points past the last line, so decodeAdam7 continues with the next pass from here.
    return offset;
  }

  static int decodeAdam7(byte[] stream, int offset, int pixelType, int bitDepth, int components, byte[] imageData, int imageWidth, int imageHeight, UnwrapMethod method) {
    /* таблица шаблона Адама */
    int[] interlacing = {274, 4130, 548, 8260, 1096, 16520, 136};
    // The loop runs from the last entry to the first, so 136 (start 0,0, step 8,8) is decoded
    // first.
    for (int i = interlacing.length; i-- > 0;) {
      /* определение параметров подобраза */
      int current;
      // Each entry packs x start, y start, x step and y step in 4-bit fields, high to low. For
      // example 274 gives 0, 1, 1, 2.
      int xstart = (current = interlacing[i]) >> 12;
      int ystart = (current >> 8) & 15;
      int xinc = (current >> 4) & 15;
      int yinc = current & 15;
      // This counts the columns the pass touches, rounding up. Width 5 with start 4 and step 8
      // gives (5 - 4 + 7) / 8 = 1, and width 3 gives 0. Since start < step, the numerator is never
      // negative.
      int width = (imageWidth - xstart + xinc - 1) / xinc;
      int height = (imageHeight - ystart + yinc - 1) / yinc;
      // Empty passes have no bytes in the stream, so decoding is skipped and offset stays put.
      byte[] data = new byte[width * height * components];
      /* декодирование текущего подобраза */
      if (width > 0 && height > 0) offset = decodeNormal(stream, offset, pixelType, bitDepth, components, data, width, height, method);
      /* наложение подобраза на общее изображение */
      int y0 = 0;
      // All components of each pass pixel go to (x, y) in the full image; x0 and y0 walk the
      // pass's own grid.
      for (int y = ystart; y < imageHeight; y += yinc) {
        int x0 = 0;
        for (int x = xstart; x < imageWidth; x += xinc) {
          Array.copy(data, (y0 * width + x0) * components, imageData, (y * imageWidth + x) * components, components);
          x0++;
        }
        y0++;
      }
    }
    return offset;
  }

  private static void copy(DataInputStream input, OutputStream output, long count) throws IOException {
    // count is split into 64 KiB blocks plus a tail: 70000 gives 1 block and 4464 bytes. readFully
    // throws EOFException if the input ends early.
    int remainder = (int)count & 0xFFFF;
    long fragments = count >> 16;
    byte[] buffer = new byte[65536];
    for (int i = 0; i < fragments; i++) {
      input.readFully(buffer); output.write(buffer);
    }
    if (remainder > 0) {
      input.readFully(buffer, 0, remainder); output.write(buffer, 0, remainder);
    }
  }

  private static double power(double base, double exponent) {
    // Non-positive bases give 0, so gamma entry 0 is always 0.
    return base > 0.0 ? Math.pow(base, exponent) : 0.0;
  }

  /**
   * Takes left a, above b and upper-left c, all 0-255, and returns whichever is closest to a + b -
   * c. Ties prefer a, then b.
   */
  private static int paethPredictor(int a, int b, int c) {
    int p = a + b - c;
    int pa = Math.abs(p - a);
    int pb = Math.abs(p - b);
    int pc = Math.abs(p - c);
    return pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
  }

  /**
   * The colour channels go through the gamma table and alpha does not.
   */
  private static int readPixel(byte[] data, int offset, int[] gamma, int[] palette, boolean useAlpha, boolean usePalette, boolean useGrayscale) {
    int alpha;
    int red;
    int green;
    int blue;
    if (usePalette) {
      int entry;
      // The arithmetic shift can make alpha negative, but only its low 8 bits survive << 24.
      // Colour channels are masked when they index gamma.
      alpha = (entry = palette[data[offset] & 0xFF]) >> 24;
      red = entry >> 16;
      green = entry >> 8;
      blue = entry;
    } else {
      if (useAlpha) {
        if (useGrayscale) {
          byte sample = data[offset];
          red = sample;
          green = sample;
          blue = sample;
          // A sample byte 0x80 reads as -128, and -128 << 24 is still 0x80000000, so alpha needs
          // no mask.
          alpha = data[offset + 1];
        } else {
          red = data[offset];
          green = data[offset + 1];
          blue = data[offset + 2];
          alpha = data[offset + 3];
        }
      } else {
        if (useGrayscale) {
          byte sample = data[offset];
          red = sample;
          green = sample;
          blue = sample;
        } else {
          red = data[offset];
          green = data[offset + 1];
          blue = data[offset + 2];
        }
        // Types without an alpha channel come out fully opaque.
        alpha = 255;
      }
    }
    return alpha << 24 | gamma[red & 0xFF] << 16 | gamma[green & 0xFF] << 8 | gamma[blue & 0xFF];
  }

  private static int getLineSize(int pixelType, int bitDepth, int components, int imageWidth) {
    // Grayscale and palette lines are rounded up to whole bytes: 1 bit at width 10 gives (10 + 7)
    // >> 3 = 2. Other types use 8 or 16 bits, so no rounding is needed.
    return (pixelType == 0 || pixelType == 3 ? bitDepth * imageWidth + 7 : bitDepth * imageWidth * components) >> 3;
  }

  /**
   * Returns the minimum inflated length, one filter byte plus the line for each row. It uses long
   * so the product cannot overflow.
   */
  private static long getRawDataSize(int pixelType, int bitDepth, int components, int imageWidth, int imageHeight, boolean interlaced) {
    if (!interlaced) {
      return (getLineSize(pixelType, bitDepth, components, imageWidth) + 1L) * imageHeight;
    }
    int[] interlacing = {274, 4130, 548, 8260, 1096, 16520, 136};
    long result = 0L;
    for (int i = interlacing.length; i-- > 0;) {
      int current = interlacing[i];
      int xstart = current >> 12;
      int ystart = (current >> 8) & 15;
      int xinc = (current >> 4) & 15;
      int yinc = current & 15;
      int width = (imageWidth - xstart + xinc - 1) / xinc;
      int height = (imageHeight - ystart + yinc - 1) / yinc;
      // Passes with zero width are skipped as in decodeAdam7, and zero height already makes the
      // product 0.
      if (width > 0) result += (getLineSize(pixelType, bitDepth, components, width) + 1L) * height;
    }
    return result;
  }

  private static int getFilterSize(int pixelType, int bitDepth, int components) {
    // Gives bytes per whole pixel, at least 1: for example 1 for 4-bit grayscale and 8 for 16-bit
    // RGBA.
    return (pixelType == 0 || pixelType == 3 ? bitDepth < 16 ? 8 : 16 : bitDepth * components) >> 3;
  }

  /*
  *******************************************************************************
  * Интерфейс ImageDecoder                                                      *
  *******************************************************************************/
  public void loadFromInputStream(InputStream stream) throws IOException {
    // Wraps the stream for the readInt, readUnsignedByte and skip calls used by the chunk reader.
    loadFromDataStream(new ExtendedDataInputStream(stream));
  }

  /*
  *******************************************************************************
  * Методы класса PNGDecoder                                                    *
  *******************************************************************************/
  public void loadFromDataStream(ExtendedDataInputStream stream) throws IOException {
    // The fields are written only at the end, so an exception keeps the previous image. The stream
    // must already be past the signature, because the first int read is taken as a chunk length.
    boolean useAlpha = false;
    boolean usePalette = false;
    boolean useGrayscale = false;
    boolean dataHandled = false;
    boolean gammaHandled = false;
    boolean headerHandled = false;
    boolean paletteHandled = false;
    boolean transparencyHandled = false;
    int bitDepth = 0;
    int pixelType = 0;
    int components = 0;
    int imageWidth = 0;
    int imageHeight = 0;
    byte[] imageData = null;
    int[] imageGamma = new int[256];
    int[] imagePixels = null;
    int[] imagePalette = null;
    DecodeMethod decodeMethod = null;
    UnwrapMethod unwrapMethod = null;
    ByteArrayOutputStream compressedData = null;
    // Until a gAMA chunk arrives, the gamma table is the identity.
    for (int i = 256; i-- > 0;) {
      imageGamma[i] = i;
    }
    /* чтение тела PNG */
    int chunkSize;
    int chunkName;
    do {
      chunkSize = stream.readInt();
      switch (chunkName = stream.readInt()) {
        case IHDR:
          /* чтение заголовка потока */
          if (headerHandled || chunkSize != 13) {
            throw new InvalidDataFormatException("PNGDecoder.loadFromInputStream: неправильный формат данных.");
          }
          int headerWidth = stream.readInt();
          int headerHeight = stream.readInt();
          long area;
          // Width and height are read unsigned. A nonzero area of at most 1048576 pixels keeps
          // both in int range and the pixel array from overflowing.
          if ((area = (headerWidth & 0xFFFFFFFFL) * (headerHeight & 0xFFFFFFFFL)) > 0L && area <= 1048576L) {
            int depth = stream.readUnsignedByte();
            int colorType = stream.readUnsignedByte();
            // Allowed pairs: grayscale 1, 2, 4, 8 or 16 bits; palette 1, 2, 4 or 8 bits; RGB,
            // grayscale+alpha and RGBA only 8 or 16 bits.
            if ((colorType == 0 && (depth == 1 || depth == 2 || depth == 4 || depth == 8 || depth == 16)) || (colorType == 3 && (depth == 1 || depth == 2 || depth == 4 || depth == 8)) || ((colorType == 2 || colorType == 4 || colorType == 6) && (depth == 8 || depth == 16))) {
              int compressionMethod = stream.readUnsignedByte();
              int filterMethod = stream.readUnsignedByte();
              int interlaceMethod = stream.readUnsignedByte();
              // readUnsignedByte is never negative, so only interlace 0 or 1 gets through.
              if (compressionMethod != 0 || filterMethod != 0 || interlaceMethod < 0 || interlaceMethod > 1) {
                throw new InvalidDataFormatException("PNGDecoder.loadFromInputStream: неправильный формат данных.");
              }
              useAlpha = colorType == 4 || colorType == 6;
              usePalette = colorType == 3;
              useGrayscale = colorType == 0 || colorType == 4;
              bitDepth = depth;
              pixelType = colorType;
              components = colorType == 6 ? 4 : colorType == 2 ? 3 : colorType == 4 ? 2 : 1;
              imageWidth = headerWidth;
              imageHeight = headerHeight;
              imagePixels = new int[headerWidth * headerHeight];
              // Indices that PLTE never sets stay 0, which is transparent black.
              imagePalette = new int[256];
              decodeMethod = interlaceMethod == 0 ? new DecodeNormal() : new DecodeAdam7();
              // The depth check above ensures each switch hits a case, so unwrapMethod is set.
              if (usePalette) {
                switch (bitDepth) {
                  case 1:
                    unwrapMethod = new Unwrap1bitPP();
                    break;
                  case 2:
                    unwrapMethod = new Unwrap2bitPP();
                    break;
                  case 4:
                    unwrapMethod = new Unwrap4bitPP();
                    break;
                  case 8:
                    unwrapMethod = new Unwrap8bitPC();
                    break;
                }
              } else {
                switch (bitDepth) {
                  case 1:
                    unwrapMethod = new Unwrap1bitPC();
                    break;
                  case 2:
                    unwrapMethod = new Unwrap2bitPC();
                    break;
                  case 4:
                    unwrapMethod = new Unwrap4bitPC();
                    break;
                  case 8:
                    unwrapMethod = new Unwrap8bitPC();
                    break;
                  case 16:
                    unwrapMethod = new Unwrap16bitPC();
                    break;
                }
              }
              headerHandled = true;
            } else {
              throw new InvalidDataFormatException("PNGDecoder.loadFromInputStream: неправильный формат данных.");
            }
          } else {
            throw new UnsupportedDataException("PNGDecoder.loadFromInputStream: неподдерживаемые данные.");
          }
          break;
        case IDAT:
          /* чтение сжатых данных */
          if (!headerHandled || chunkSize < 0) {
            throw new InvalidDataFormatException("PNGDecoder.loadFromInputStream: неправильный формат данных.");
          }
          // Consecutive IDAT chunks are appended to one buffer and inflated together at IEND.
          copy(stream, compressedData == null ? (compressedData = new ByteArrayOutputStream()) : compressedData, chunkSize);
          dataHandled = true;
          break;
        case IEND:
          /* декомпрессия и раскрытие изображения */
          if (!headerHandled || !dataHandled || chunkSize != 0 || compressedData == null) {
            throw new InvalidDataFormatException("PNGDecoder.loadFromInputStream: неправильный формат данных.");
          }
          // One byte per component per pixel, matching the step in the conversion loop.
          int length = imageWidth * imageHeight * components;
          byte[] rawData = Zlib.decompress(compressedData.toByteArray());
          // Short data is rejected before decoding, so the filter loops stay inside rawData.
          if (rawData == null || rawData.length < getRawDataSize(pixelType, bitDepth, components, imageWidth, imageHeight, decodeMethod instanceof DecodeAdam7)) {
            throw new InvalidDataFormatException("PNGDecoder.loadFromInputStream: неправильный формат данных.");
          }
          decodeMethod.decode(rawData, 0, pixelType, bitDepth, components, imageData = new byte[length], imageWidth, imageHeight, unwrapMethod);
          break;
        case PLTE:
          /* чтение цветовой палитры */
          if (!headerHandled || paletteHandled || chunkSize < 0 || chunkSize > 768 || chunkSize % 3 != 0 || useGrayscale) {
            throw new InvalidDataFormatException("PNGDecoder.loadFromInputStream: неправильный формат данных.");
          }
          // A truecolour PLTE fills imagePalette, but readPixel ignores it unless the image uses a
          // palette.
          int len = chunkSize / 3;
          for (int index = 0; index < len; index++) {
            int red = stream.readUnsignedByte();
            int green = stream.readUnsignedByte();
            int blue = stream.readUnsignedByte();
            imagePalette[index] = 0xFF000000 | red << 16 | green << 8 | blue;
          }
          paletteHandled = true;
          break;
        case TRNS:
          /* чтение данных прозрачности */
          if (!headerHandled || transparencyHandled || chunkSize < 0 || chunkSize > 256) {
            throw new InvalidDataFormatException("PNGDecoder.loadFromInputStream: неправильный формат данных.");
          }
          // Alpha replaces only the top byte, so tRNS must follow PLTE; a later PLTE resets those
          // entries to opaque.
          if (usePalette) {
            for (int index = 0; index < chunkSize; index++) {
              imagePalette[index] = imagePalette[index] & 0x00FFFFFF | stream.readUnsignedByte() << 24;
            }
          } else {
            // For other types transparency data is skipped, and alpha comes from the samples or is
            // 255.
            stream.skip(chunkSize & 0xFFFFFFFFL);
          }
          transparencyHandled = true;
          break;
        case GAMA:
          /* чтение данных гаммы */
          if (!headerHandled || gammaHandled || chunkSize != 4) {
            throw new InvalidDataFormatException("PNGDecoder.loadFromInputStream: неправильный формат данных.");
          }
          // gAMA stores gamma times 100000, and 2.2 acts as the display gamma. For example, 45455
          // gives an exponent of about 0.99999, so the table stays almost the identity.
          double exponent = 100000.0 / (2.2 * stream.readInt());
          for (int index = 256; index-- > 0;) {
            imageGamma[index] = (int)Math.round(255.0 * power(index / 255.0, exponent));
          }
          gammaHandled = true;
          break;
        // Unknown chunks are skipped, with their length taken as unsigned.
        default:
          /* пропуск дополнительных чанков */
          stream.skip(chunkSize & 0xFFFFFFFFL);
      }
      // Skips the 4-byte CRC after each chunk's data.
      stream.skip(4L);
    } while (chunkName != IEND);
    /* конвертирование растра */
    int offset = 0;
    int len = imagePixels.length;
    // Walks imageData in steps of components bytes, producing one ARGB int per pixel.
    for (int index = 0; index < len; index++) {
      imagePixels[index] = readPixel(imageData, offset, imageGamma, imagePalette, useAlpha, usePalette, useGrayscale);
      offset += components;
    }
    /* размещение изображения в контейнере */
    width = imageWidth;
    height = imageHeight;
    pixels = imagePixels;
  }

  /*
  *******************************************************************************
  * Интерфейс ImageDecoder                                                      *
  *******************************************************************************/
  public void clear() {
    width = 0;
    height = 0;
    pixels = null;
  }

  public boolean isEmpty() {
    // True only for a fresh instance or after clear.
    return ((width | height) == 0) && pixels == null;
  }

  public boolean isAlphaSupported() {
    return true;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * Returns a new array, so callers cannot change the stored pixels.
   */
  public int[] getPixels() {
    int[] result;
    if ((result = pixels) == null) {
      return null;
    } else {
      int len;
      Array.copy(result, 0, result = new int[len = result.length], 0, len);
    }
    return result;
  }
}

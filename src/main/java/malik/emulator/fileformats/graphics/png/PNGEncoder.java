/*
 * Encodes an image held as an int array of ARGB pixels into a PNG stream. setPixels validates and
 * copies the pixels. saveToDataStream then picks an indexed format if at most 256 distinct colours
 * occur, or RGB/RGBA otherwise, builds Sub-filtered scanlines and compresses them with Zlib at the
 * stored level. It writes the signature, IHDR, optional PLTE and tRNS, a tEXt tag, IDAT chunks and
 * IEND. Every chunk is assembled in one reused byte buffer whose first four bytes are the type
 * code. setPixels must succeed before saving, or EmptyAdapterException is thrown.
 */
package malik.emulator.fileformats.graphics.png;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import malik.emulator.compression.zlib.CRC32;
import malik.emulator.compression.zlib.Checksum32;
import malik.emulator.compression.zlib.Zlib;
import malik.emulator.fileformats.EmptyAdapterException;
import malik.emulator.fileformats.ExtendedDataOutputStream;
import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.fileformats.UnsupportedDataException;
import malik.emulator.fileformats.graphics.ImageEncoder;
import malik.emulator.util.Array;

/**
 * Класс закодирования в формат PNG.
 */
public final class PNGEncoder implements ImageEncoder {
    /**
     * Сигнатура начала PNG файла.
     */
    public static final long SIGNATURE = 0x89504e470d0a1a0aL;

    /**
     * PNG chunk type codes, written big-endian by writeInt so they form the four type bytes of
     * each chunk.
     */
    private static final int IHDR = 0x49484452,
            PLTE = 0x504c5445, TRNS = 0x74524e53, TEXT = 0x74455874,
            IDAT = 0x49444154, IEND = 0x49454e44;

    /**
     * Записывает блок (тип и данные из буфера) с длиной и CRC.
     */
    private static void writeChunk(
            DataOutputStream os, ByteArrayOutputStream os1, Checksum32 sum)
            throws IOException {
        // The buffer holds the 4-byte type followed by the payload, so the length field is
        // data.length minus 4; an IEND buffer of 4 bytes yields length 0.
        byte[] data = os1.toByteArray();
        int dataOff = 0, dataLen = data.length;
        // crc типа и данных
        sum.reset();
        // The CRC covers the type bytes and the payload but not the length, as PNG requires.
        sum.update(data, dataOff, dataLen);
        // длина данных без типа
        os.writeInt(dataLen - 4);
        // тип и данные
        os.write(data);
        // crc = crc
        os.writeInt(sum.value());
    }

    private static void writeTag(
            DataOutputStream os, ByteArrayOutputStream os1,
            DataOutputStream os2, Checksum32 sum,
            String key, String value) throws IOException {
        // os2 writes straight into os1, so resetting os1 discards the previous chunk before this
        // one is built.
        os1.reset();
        // type = tEXt
        os2.writeInt(TEXT);
        // data = Key + NIL + text
        os2.write(key.getBytes());
        os2.write(0);
        os2.write(value.getBytes());

        writeChunk(os, os1, sum);
    }

    /**
     * When false, the high byte of every pixel is cleared during saving and the image is written
     * as opaque.
     */
    private boolean alpha;

    private int level,
            width, height;

    private int[] pixels;

    /**
     * Создаёт новый кодер PNG с сжатием по умолчанию.
     */
    public PNGEncoder() {
        // The other constructor and setCompressionLevel clamp into 0..9, e.g. 12 becomes 9 and -3
        // becomes 0.
        level = 7;
    }

    /**
     * Создаёт новый кодер PNG с указанным сжатием.
     * @param int уровень сжатия
     */
    public PNGEncoder(int level) {
        this.level = level < 0 ? 0 : level > 9 ? 9 : level;
    }

    /**
     * Сохраняет изображение в выходной поток.
     * @param OutputStream выходной поток
     */
    public void saveToOutputStream(OutputStream os) throws IOException {
        saveToDataStream(new ExtendedDataOutputStream(os));
    }

    /**
     * Сохраняет изображение в поток данных.
     * @param ExtendedDataOutputStream поток данных
     */
    public void saveToDataStream(ExtendedDataOutputStream os) throws IOException {
        // Locals shadow the fields; the local alpha is later narrowed to "some pixel is really
        // transparent" without changing the field.
        boolean alpha = this.alpha;
        int level = this.level,
                width = this.width, height = this.height;
        int[] pixels = this.pixels;

        if (pixels == null) {
            throw new EmptyAdapterException("PNGEncoder.saveToOutputStream: кодер не содержит данные.");
        }

        int area = pixels.length;
        int[] palette = new int[256];
        int paleSize = 0;
        int pixelType, bitDepth, mul2, pixel;
        int i;

        // трассировка палитры
        boolean enable = true;
        for (i = 0; i < area; ++i) {
            if (alpha) { // с альфа-каналом
                pixel = pixels[i];
            } else { // сбросить альфа-канал
                // This mutates the encoder's own copy made in setPixels, so the palette and the
                // later scanline lookups see the same masked values.
                pixels[i] = pixel = pixels[i] & 0xFFFFFF;
            }
            // A new colour is appended when the lookup among colours gathered so far fails;
            // palette order is order of first appearance.
            if (paleSize <= 0 || Array.findb(palette, paleSize - 1, pixel) < 0) {
                // A 257th distinct colour abandons the palette, and enable=false selects
                // truecolour.
                if (paleSize >= 256) {
                    paleSize = 0;
                    palette = null;
                    enable = false;
                    break;
                } else {
                    palette[paleSize++] = pixel;
                }
            }
        }

        // формат пикселей
        if (enable) { // палитровый цветной
            // Smallest depth that can index the palette, e.g. 3 colours gives 2 bits and 17
            // colours gives 8 bits.
            if (paleSize <= 2) {
                bitDepth = 1;
            } else if (paleSize <= 4) {
                bitDepth = 2;
            } else if (paleSize <= 16) {
                bitDepth = 4;
            } else {
                bitDepth = 8;
            }
            pixelType = 0x03;
            // mul2 is the byte distance used by the Sub filter; packed palette rows use 1.
            mul2 = 1;
            // Palette images get a tRNS chunk only if some palette entry has alpha below 255.
            if (alpha) { // может быть прозрачность
                alpha = false;
                i = paleSize;
                while (i-- > 0) {
                    if ((palette[i] >>> 24) < 255) {
                        alpha = true;
                        break;
                    }
                }
            }
        } else { // полноцветный
            bitDepth = 8;
            if (alpha) { // может быть прозрачность
                alpha = false;
                // Only a pixel with alpha below 255 selects colour type 6 (RGBA, 4 bytes);
                // otherwise type 2 (RGB, 3 bytes) is used.
                i = area;
                while (i-- > 0) {
                    if ((pixels[i] >>> 24) < 255) {
                        alpha = true;
                        break;
                    }
                }
                if (alpha) {
                    pixelType = 0x06;
                    mul2 = 4;
                } else {
                    pixelType = 0x02;
                    mul2 = 3;
                }
            } else {
                pixelType = 0x02;
                mul2 = 3;
            }
        }

        // формирование скан-строки
        int stride;
        if (bitDepth < 8) {
            // Packed rows round up to whole bytes: width 10 at 2 bits gives (20+7)>>3 = 3 bytes.
            stride = width * bitDepth + 7 >> 3;
        } else {
            stride = width * mul2;
        }
        // Each row carries one extra leading byte for its filter type.
        byte[] data = new byte[height * (1 + stride)];

        int iPixels = 0, iData = 0, iData1, iData0, x, y, shift;
        for (y = 0; y < height; ++y) { // строки
            // Filter type 1 is PNG Sub: each byte stores its difference from the byte mul2
            // positions to its left.
            data[iData++] = 1; // фильтр дельта локальный
            i = iData;
            for (x = 0; x < width; ++x) { // столбцы
                pixel = pixels[iPixels++];
                switch (pixelType) {
                    case 0x02:
                        data[i++] = (byte)(pixel >> 16);
                        data[i++] = (byte)(pixel >> 8);
                        data[i++] = (byte)pixel;
                        break;
                    case 0x03:
                        // The lookup always succeeds, because every pixel value was added to the
                        // palette during the trace.
                        pixel = Array.findf(palette, 0, pixel);
                        switch (bitDepth) {
                            case 1:
                                // Most significant bit first: x=0 gives shift 7 and x=7 gives
                                // shift 0, after which i moves to the next byte.
                                shift = x & 7 ^ 7;
                                data[i] = (byte)(data[i] & ~(1 << shift) | pixel << shift);
                                if (shift == 0) ++i;
                                break;
                            case 2:
                                // Two bits per pixel, high pair first: x=1 gives (1^3)<<1 = 4.
                                shift = (x & 3 ^ 3) << 1;
                                data[i] = (byte)(data[i] & ~(3 << shift) | pixel << shift);
                                if (shift == 0) ++i;
                                break;
                            case 4:
                                shift = (x & 1 ^ 1) << 2;
                                data[i] = (byte)(data[i] & ~(15 << shift) | pixel << shift);
                                if (shift == 0) ++i;
                                break;
                            case 8:
                                data[i++] = (byte)pixel;
                                break;
                        }
                        break;
                    case 0x06:
                        data[i++] = (byte)(pixel >> 16);
                        data[i++] = (byte)(pixel >> 8);
                        data[i++] = (byte)pixel;
                        // The ARGB int is emitted in PNG RGBA order, so alpha comes last.
                        data[i++] = (byte)(pixel >> 24);
                        break;
                }
            }
            iData0 = iData; // начало скан-строки

            // The row end is taken from stride, not from i, so a partly filled last byte of a
            // packed row is still covered.
            iData += stride; // конец скан-строки
            iData1 = iData - 1; // последний байт скан-строки

            // дельта кодирование локальное, с конца, кроме первого пикселя
            while (iData1 >= iData0 + mul2) {
                // Filtering runs from the row end backwards so each subtraction uses the
                // unfiltered left neighbour. The first mul2 bytes stay raw, since Sub treats bytes
                // left of the row as zero. RGB bytes 10,20,30,15,25,35 become 10,20,30,5,5,5.
                data[iData1] -= data[iData1 - mul2];
                --iData1;
            }
        }

        // компрессия
        data = Zlib.compress(data, level);

        // формирование PNG
        Checksum32 sum = new CRC32();

        ByteArrayOutputStream os1;
        // One buffer and writer pair serves every chunk; each chunk starts with os1.reset().
        DataOutputStream os2 = new DataOutputStream(
                os1 = new ByteArrayOutputStream(16));
        // сигнатура
        os.writeLong(SIGNATURE);
        // tag = IHDR
        os1.reset();
        os2.writeInt(IHDR);
        // data ->
        os2.writeInt(width);
        os2.writeInt(height);
        // Bit depth and colour type as chosen above; the three zero bytes select deflate, adaptive
        // filtering and no interlace.
        os2.writeByte(bitDepth);
        os2.writeByte(pixelType);
        os2.writeByte(0x00); // 0 метод сжатия
        os2.writeByte(0x00); // 0 метод фильтрации
        os2.writeByte(0x00); // 0 промежуточный ход
        // <-
        writeChunk(os, os1, sum);
        if (enable) {
            // tag = PLTE
            os1.reset();
            os2.writeInt(PLTE);
            // data ->
            for (i = 0; i < paleSize; ++i) {
                // pixelType is reused as a temporary; writeByte keeps the low eight bits, so the
                // shifts emit R, G and B.
                pixelType = palette[i];
                os2.writeByte(pixelType >> 16);
                os2.writeByte(pixelType >> 8);
                os2.writeByte(pixelType);
            }
            // <-
            writeChunk(os, os1, sum);
            if (alpha) {
                // хвостовые непрозрачные цвета не записываются
                mul2 = i = paleSize;
                while (i-- > 0) {
                    if ((palette[i] >>> 24) < 255) {
                        mul2 = i + 1;
                        break;
                    }
                }
                // tag = tRNS
                os1.reset();
                os2.writeInt(TRNS);
                // data ->
                for (i = 0; i < mul2; ++i) {
                    os2.writeByte(palette[i] >> 24);
                }
                // <-
                writeChunk(os, os1, sum);
            }
        }
        // tag -> tEXt
        writeTag(os, os1, os2, sum,
                "Software", "Sample Emulator https://emulator.example/");
        // data = IDAT
        level = data.length;
        // level now holds the compressed length, and mul2 is the count of 65536-byte IDAT chunks
        // rounded up. For 70000 bytes, (70000 + 61072) >> 16 = 2.
        mul2 = level + (-level & 0xFFFF) >> 16;
        // area counts full 65536-byte chunks; for 70000 bytes the remainder 4464 is non-zero, so
        // area = 1 and the second chunk holds 4464 bytes.
        area = mul2 - ((level & 0xFFFF) <= 0 ? 0 : 1);
        for (i = 0; i < mul2; ++i) {
            // tag = IDAT
            os1.reset();
            os2.writeInt(IDAT);
            // data ->
            os2.write(data, i << 16, i < area ? 0xFFFF + 1 : level & 0xFFFF);
            // <-
            writeChunk(os, os1, sum);
        }
        // tag = IEND
        os1.reset();
        os2.writeInt(IEND);
        // <-
        writeChunk(os, os1, sum);
    }

    /**
     * Очищает кодер от изображения.
     */
    public void clear() {
        // The compression level is kept; isEmpty reports true afterwards.
        alpha = false;
        width = 0;
        height = 0;
        pixels = null;
    }

    /**
     * Заполняет кодер данными.
     * @param boolean альфа канал
     * @param int ширина изображения
     * @param int высота изображения
     * @param int[] массив пикселей x86
     */
    public void setPixels(
            boolean alpha, int width, int height, int[] pixels)
            throws InvalidDataFormatException, UnsupportedDataException {
        if (pixels == null) {
            throw new NullPointerException("PNGEncoder.setPixels: аргумент pixels равен нулевой ссылке.");
        }
        long area;
        if (width < 1 || height < 1) {
            throw new InvalidDataFormatException("PNGEncoder.setPixels: размеры могут быть только положительными.");
        }else if (pixels.length < (area = (long)width*height)) {
            throw new InvalidDataFormatException("PNGEncoder.setPixels: длина аргумента pixels не может быть меньше произведения размеров.");
        }
        // At most 1048576 pixels: 1024 by 1024 passes and 1025 by 1024 is rejected.
        if (area > 1024*1024) { // 1Мп
            throw new UnsupportedDataException("PNGEncoder.setPixels: размеры слишком велики.");
        }
        // Exactly width*height entries go into a new array, so surplus entries are ignored and
        // saving never alters the caller's array.
        Array.copy(pixels, 0, pixels = new int[(int)area], 0, (int)area);
        this.alpha = alpha;
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /**
     * Кодер может сохранять изображение как с альфа каналом так и без.
     * @return boolean true если кодер поддерживает альфа канал
     */
    public boolean alphaSupported() {
        return true;
    }

    /**
     * Возвращает значение true если адаптер не содержит изображение.
     * @return boolean true если изображения нет
     */
    public boolean isEmpty() {
        // True until setPixels succeeds, and again after clear.
        return pixels == null;
    }

    /**
     * Устанавливает уровень сжатия.
     * @param int значение
     */
    public void setCompressionLevel(int level) {
        this.level = level < 0 ? 0 : level > 9 ? 9 : level;
    }

    /**
     * Возвращает уровень сжатия.
     * @return int значение
     */
    public int getCompressionLevel() {
        return level;
    }
};

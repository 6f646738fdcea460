package malik.emulator.fileformats.graphics.pnglib;

/**
 * Декодер
 * @see PNGDecoder#decodeAdam7(byte[], int, int, byte[], int, int)
 * @see PNGDecoder#decodeNormal(byte[], int, int, byte[], int, int)
 */
interface DecodeMethod {
	int decode(byte[] data, int offset, int pixelType, byte[] imageData, int imageWidth, int imageHeight);
}

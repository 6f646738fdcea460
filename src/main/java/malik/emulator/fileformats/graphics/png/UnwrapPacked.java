package malik.emulator.fileformats.graphics.png;

/**
 * Размотка пикселей, упакованных по нескольку в байт, старшими битами вперёд.
 * Each sample becomes one byte: a palette index as it is, a grey level scaled to 0..255.
 */
abstract class UnwrapPacked extends UnwrapMethod {
    private final int bits;
    private final int scale;

    UnwrapPacked(int bits, boolean grayscale) {
        this.bits = bits;
        this.scale = grayscale ? 255 / ((1 << bits) - 1) : 1;
    }

    public void unwrap(
            byte[] src, int srcOffset, byte[] dst, int dstOffset,
            int length) {
        int bits = this.bits, mask = (1 << bits) - 1, perByte = 8 / bits;
        for (int i = 0; i < length; i++) {
            int shift = 8 - bits * (i % perByte + 1);
            dst[dstOffset + i] = (byte)(((src[srcOffset + i / perByte] >> shift) & mask) * scale);
        }
    }
};

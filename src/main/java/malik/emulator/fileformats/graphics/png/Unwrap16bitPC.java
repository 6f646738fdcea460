/*
 * Reduces 16-bit samples to 8 bits by keeping each sample's first, high byte.
 */
package malik.emulator.fileformats.graphics.png;

/**
 * Размотка 16-битовых компонентов: от каждого остаётся старший байт.
 */
public final class Unwrap16bitPC extends UnwrapMethod {
    public Unwrap16bitPC() {}

    public void unwrap(
            byte[] src, int srcOffset, byte[] dst, int dstOffset,
            int length) {
        for (int i = 0; i < length; i++) {
            // Reads every other byte: sample i sits at src offset 2i.
            dst[dstOffset + i] = src[srcOffset + (i << 1)];
        }
    }
};

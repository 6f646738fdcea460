package malik.emulator.fileformats.graphics.png;

import malik.emulator.util.Array;

/**
 * Размотка пикселей простым копированием байтов.
 */
public final class Unwrap8bitPC extends UnwrapMethod {
    public Unwrap8bitPC() {}

    public void unwrap(
            byte[] src, int srcOffset, byte[] dst, int dstOffset,
            int length) {
        // Length bytes go across unchanged from src at srcOffset to dst.
        Array.copy(src, srcOffset, dst, dstOffset, length);
    }
};

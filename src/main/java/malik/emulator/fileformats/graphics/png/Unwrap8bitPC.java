package malik.emulator.fileformats.graphics.png;

import malik.emulator.util.Array;

/**
 * Размотка пикселей простым копированием байтов.
 */
public final class Unwrap8bitPC extends UnwrapMethod {
    public Unwrap8bitPC() {}

    public void unwrap(
            byte[] data, int iData, byte[] data1, int iData1,
            int length) {
        // Length bytes go across unchanged from data at iData to data1.
        Array.copy(data, iData, data1, iData1, length);
    }
};

package malik.emulator.fileformats.graphics.png;

/**
 * Размотка 16-битовых компонентов: от каждого остаётся старший байт.
 */
public final class Unwrap16bitPC extends UnwrapMethod {
    public Unwrap16bitPC() {}

    public void unwrap(
            byte[] data, int iData, byte[] data1, int iData1,
            int length) {
        for (int i = 0; i < length; i++) {
            data1[iData1 + i] = data[iData + (i << 1)];
        }
    }
};

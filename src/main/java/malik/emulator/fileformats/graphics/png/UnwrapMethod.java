package malik.emulator.fileformats.graphics.png;

/**
 * Базовый класс размотки пикселей.
 */
public abstract class UnwrapMethod {
    public UnwrapMethod() {}

    /**
     * Works on length bytes of data from iData, writing into data1 from iData1.
     */
    public abstract void unwrap(
            byte[] data, int iData, byte[] data1, int iData1,
            int length);
};

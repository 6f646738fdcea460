package malik.emulator.fileformats.graphics.png;

/**
 * Базовый класс размотки пикселей.
 */
public abstract class UnwrapMethod {
    public UnwrapMethod() {}

    /**
     * Works on length bytes of src from srcOffset, writing into dst from dstOffset.
     */
    public abstract void unwrap(
            byte[] src, int srcOffset, byte[] dst, int dstOffset,
            int length);
};

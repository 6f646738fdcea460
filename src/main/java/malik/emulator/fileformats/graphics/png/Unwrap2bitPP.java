package malik.emulator.fileformats.graphics.png;

/**
 * Размотка 2-битовых индексов палитры.
 */
public final class Unwrap2bitPP extends UnwrapPacked {
    public Unwrap2bitPP() {
        super(2, false);
    }
};

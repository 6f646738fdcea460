package malik.emulator.fileformats.graphics.png;

/**
 * Размотка 4-битовых индексов палитры.
 */
public final class Unwrap4bitPP extends UnwrapPacked {
    public Unwrap4bitPP() {
        super(4, false);
    }
};

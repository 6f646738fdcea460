package malik.emulator.fileformats.graphics.png;

/**
 * Размотка 1-битовых индексов палитры.
 */
public final class Unwrap1bitPP extends UnwrapPacked {
    public Unwrap1bitPP() {
        super(1, false);
    }
};

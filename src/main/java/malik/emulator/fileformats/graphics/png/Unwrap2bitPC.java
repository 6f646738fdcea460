package malik.emulator.fileformats.graphics.png;

/**
 * Размотка 2-битовых оттенков серого.
 */
public final class Unwrap2bitPC extends UnwrapPacked {
    public Unwrap2bitPC() {
        super(2, true);
    }
};

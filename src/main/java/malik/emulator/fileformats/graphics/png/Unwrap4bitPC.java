package malik.emulator.fileformats.graphics.png;

/**
 * Размотка 4-битовых оттенков серого.
 */
public final class Unwrap4bitPC extends UnwrapPacked {
    public Unwrap4bitPC() {
        super(4, true);
    }
};

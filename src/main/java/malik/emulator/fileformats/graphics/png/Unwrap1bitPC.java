package malik.emulator.fileformats.graphics.png;

/**
 * Размотка 1-битовых оттенков серого.
 */
public final class Unwrap1bitPC extends UnwrapPacked {
    public Unwrap1bitPC() {
        super(1, true);
    }
};

/*
 * Supplies a SoundEncoder on demand; getting one may throw InvalidDataFormatException.
 */
package malik.emulator.midp.player;

import malik.emulator.fileformats.InvalidDataFormatException;
import malik.emulator.fileformats.sound.SoundEncoder;

public interface SoundEncoderGetter {
    
    SoundEncoder getSoundEncoder() throws InvalidDataFormatException;
    
}

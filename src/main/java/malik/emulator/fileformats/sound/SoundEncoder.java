/*
 * Groups data encoders for sound; it declares no members itself.
 */
package malik.emulator.fileformats.sound;

import malik.emulator.fileformats.DataEncoder;

public interface SoundEncoder extends DataEncoder {
}

/*
 * Something that fills itself by reading an InputStream.
 */
package malik.emulator.fileformats;

import java.io.IOException;
import java.io.InputStream;

public interface InputAdapter {
	public void loadFromInputStream(InputStream stream) throws IOException;
}

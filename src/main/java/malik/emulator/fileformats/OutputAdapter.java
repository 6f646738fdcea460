/*
 * Something that writes itself out to an OutputStream.
 */
package malik.emulator.fileformats;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputAdapter {
	public void saveToOutputStream(OutputStream stream) throws IOException;
}

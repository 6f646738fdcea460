package malik.emulator.i18n.encoding;

import java.io.IOException;
import java.io.InputStream;

import malik.emulator.i18n.StreamReader;

public abstract class OneByteDecoder extends StreamReader {

    protected OneByteDecoder() {
    }

    public final int read(char[] cbuf, int off, int len) throws IOException {
        InputStream in = ensureOpen();
        int count = 0;
        int b;
        // Reading stops after len chars or at end of stream, and the method returns how many chars
        // were stored, or -1 when the stream ended before the first one.
        while (count < len && (b = in.read()) >= 0) {
            cbuf[off++] = (char) decode(b);
            ++count;
        }
        return count > 0 || len <= 0 ? count : -1;
    }

    /**
     * Each byte yields exactly one char, so the char count equals the byte count.
     */
    public final int sizeOf(byte[] bytes, int offset, int length) {
        return length;
    }

    protected abstract int decode(int b);

}

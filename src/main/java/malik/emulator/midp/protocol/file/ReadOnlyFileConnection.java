/*
 * Gives read-only stream access to one file, whose name is fixed at construction, through the
 * Cloud-backed FileInputStream. The file is opened only when a stream is requested. The connection
 * hands out at most one stream in its lifetime: the first successful call to openInputStream or
 * openDataInputStream blocks both methods from then on. Both methods also refuse once the
 * connection is closed.
 */
package malik.emulator.midp.protocol.file;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.InputConnection;

import malik.emulator.io.cloud.FileInputStream;
import malik.emulator.io.j2me.CustomConnection;

/**
 * Только чтение файлов средствами Cloud.
 *
 */
public class ReadOnlyFileConnection extends CustomConnection implements InputConnection {

    /**
     * Shared by both open methods. Once true it stays true, so the two methods together yield at
     * most one stream.
     */
    private boolean opened;
    private String fileName;

    public ReadOnlyFileConnection(String url, String fileName) {
        super(url);
        this.fileName = fileName;
    }

    public void close() throws IOException {
        // Drops the stored name before the superclass performs its own closing.
        fileName = null;
        super.close();
    }

    public InputStream openInputStream() throws IOException {
        // The closed check comes before the opened check, so a closed connection reports closure
        // even if a stream was already handed out.
        if(closed) {
            throw new IOException("InputConnection.openInputStream: \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0440\u044b\u0442\u043e.");
        }

        if(opened) {
            throw new IOException("InputConnection.openInputStream: \u043f\u043e\u0442\u043e\u043a \u0432\u0432\u043e\u0434\u0430 \u0443\u0436\u0435 \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u043b\u0441\u044f \u0440\u0430\u043d\u043d\u0435\u0435.");
        }

        // The flag is set before the file is opened. A failed open therefore still uses up the
        // single allowed stream, and a retry gets the already-opened error.
        opened = true;
        // checkOpenError is called right after construction, so a failed open is checked before
        // any stream is returned.
        FileInputStream fileHandle;

        (fileHandle = new FileInputStream(fileName))
        .checkOpenError();

        return fileHandle;
    }

    public DataInputStream openDataInputStream() throws IOException {
        if(closed) {
            throw new IOException("InputConnection.openDataInputStream: \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0440\u044b\u0442\u043e.");
        }

        if(opened) {
            throw new IOException("InputConnection.openDataInputStream: \u043f\u043e\u0442\u043e\u043a \u0432\u0432\u043e\u0434\u0430 \u0443\u0436\u0435 \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u043b\u0441\u044f \u0440\u0430\u043d\u043d\u0435\u0435.");
        }

        // This follows the same single-use rule as openInputStream. The flag is shared, so calling
        // either method first blocks the other.
        opened = true;
        FileInputStream fileHandle;

        (fileHandle = new FileInputStream(fileName))
        .checkOpenError();

        // The DataInputStream wraps the same file stream, so closing the wrapper is the way to
        // release the file.
        return new DataInputStream(fileHandle);
    }
}

/*
 * Gives read-only stream access to one resource packaged with the application, through
 * ResourceStream. The connection follows a single-stream rule: either open method may succeed
 * once, then both refuse, and both refuse after close. The resource name is normalised once in the
 * constructor. Each open builds a ResourceStream from two paths derived from that name.
 */
package malik.emulator.midp.protocol.resource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.InputConnection;

import malik.emulator.io.j2me.CustomConnection;
import malik.emulator.io.jar.ResourceStream;

/**
 * Только чтение файлов JAR-ресурсов.
 *
 */
public class ReadOnlyResourceConnection extends CustomConnection implements InputConnection {

    /**
     * Held without a leading slash, so "/res/" and "/" can be prefixed directly.
     */
    private String resourceName;
    private boolean opened;

    public ReadOnlyResourceConnection(String url, String resourceName) {
        super(url);
        // Strips exactly one leading slash. For example, "/img/a.png" becomes "img/a.png", while
        // null, "" and "img/a.png" are kept unchanged.
        this.resourceName = resourceName != null && resourceName.length() > 0 && resourceName.charAt(0) == '/' ? resourceName.substring(1) : resourceName;
    }

    /**
     * Clears the normalised name before the superclass close runs.
     */
    public void close() throws IOException {
        resourceName = null;
        super.close();
    }

    public InputStream openInputStream() throws IOException {
        if(closed) {
            throw new IOException("InputConnection.openInputStream: \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0440\u044b\u0442\u043e.");
        }

        if(opened) {
            throw new IOException("InputConnection.openInputStream: \u043f\u043e\u0442\u043e\u043a \u0432\u0432\u043e\u0434\u0430 \u0443\u0436\u0435 \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u043b\u0441\u044f \u0440\u0430\u043d\u043d\u0435\u0435.");
        }

        // Marked before the stream is built, so a failing open still counts as the one allowed
        // open.
        opened = true;
        // For the name "img/a.png", the two paths passed are "/res/img/a.png" and "/img/a.png".
        // checkOpenError is called before the stream is returned.
        ResourceStream resourceHandle;

        (resourceHandle = new ResourceStream("/res/".concat(resourceName), "/".concat(resourceName)))
        .checkOpenError();

        return resourceHandle;
    }

    public DataInputStream openDataInputStream() throws IOException {
        if(closed) {
            throw new IOException("InputConnection.openDataInputStream: \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0437\u0430\u043a\u0440\u044b\u0442\u043e.");
        }

        if(opened) {
            throw new IOException("InputConnection.openDataInputStream: \u043f\u043e\u0442\u043e\u043a \u0432\u0432\u043e\u0434\u0430 \u0443\u0436\u0435 \u043e\u0442\u043a\u0440\u044b\u0432\u0430\u043b\u0441\u044f \u0440\u0430\u043d\u043d\u0435\u0435.");
        }

        // Uses the same flag as openInputStream, so only one of the two methods ever succeeds.
        opened = true;
        ResourceStream resourceHandle;

        (resourceHandle = new ResourceStream("/res/".concat(resourceName), "/".concat(resourceName)))
        .checkOpenError();

        return new DataInputStream(resourceHandle);
    }
}

/*
 * Keeps a registry of files opened on a virtual file system, keyed by the file-system object and
 * path, and refuses to open a pair that is already registered. open checks the mode and place,
 * opens the underlying stream or streams, wraps them in the inner stream classes and registers the
 * result. Callers then take at most one input and one output stream through the open methods. The
 * wrappers share the outer monitor and flags, and closing the last held wrapper, or calling close,
 * runs fastClose, which drops the registry entry and closes the underlying stream.
 */
package malik.emulator.microedition.system.protocol.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.file.IllegalModeException;

import malik.emulator.io.IOStream;
import malik.emulator.io.cloud.CloudFileSystem;
import malik.emulator.io.vfs.ClosedFileException;
import malik.emulator.io.vfs.FileNotFoundException;
import malik.emulator.io.vfs.VirtualFileSystemReadOnly;
import malik.emulator.io.vfs.VirtualFileSystemReadWrite;

final class File {
  /**
   * Modes are bit sets: READ_WRITE is READ | WRITE, so each access check masks with READ or WRITE
   * rather than comparing for equality.
   */
  public static final int READ = 1;
  public static final int WRITE = 2;
  public static final int READ_WRITE = 3;
  /**
   * Maps a PlacePathPair to its open File. Hashtable methods are synchronized, so fastClose can
   * remove an entry without holding the class lock that open uses.
   */
  private static final Hashtable OPENED = new Hashtable();

  /**
   * Registry key that compares the place by identity and the path by value, so the same path on
   * two distinct file-system objects gives two distinct keys.
   */
  private static final class PlacePathPair {
    public final Object place;
    public final String path;

    public PlacePathPair(Object place, String path) {
      this.place = place;
      this.path = path;
    }

    public boolean equals(Object obj) {
      if (obj instanceof PlacePathPair) {
        PlacePathPair pair = (PlacePathPair)obj;
        return place == pair.place && path.equals(pair.path);
      }
      return false;
    }

    /**
     * Agrees with equals: the identity hash of place is combined with the string hash of path.
     */
    public int hashCode() {
      return System.identityHashCode(place) ^ path.hashCode();
    }
  }

  /**
   * Looks the key up with place exactly as passed and returns null when no File is registered for
   * it.
   */
  public static File getOpened(VirtualFileSystemReadOnly place, String path) {
    return (File)OPENED.get(new PlacePathPair(place, path));
  }

  /**
   * Static synchronized, so among open calls the registry check and the final put happen
   * atomically.
   */
  public static synchronized File open(VirtualFileSystemReadOnly place, String path, int mode) throws IOException {
    Object fileSystem = place;
    // A null place resolves to the cloud file system, and the resolved object is used for the key,
    // the casts and the stored place.
    if (fileSystem == null) fileSystem = CloudFileSystem.instance;
    if (path == null) {
      throw new NullPointerException("File.open: аргумент path равен нулевой ссылке.");
    }
    if (mode < READ || mode > READ_WRITE) {
      throw new IllegalArgumentException("File.open: аргумент mode имеет недопустимое значение.");
    }
    // Any mode with the WRITE bit needs a read-write file system; for example, mode 2 on a
    // read-only place is rejected here.
    if ((mode & WRITE) != 0 && !(fileSystem instanceof VirtualFileSystemReadWrite)) {
      throw new IllegalArgumentException("File.open: аргумент place имеет недопустимое значение.");
    }
    PlacePathPair pair;
    // A pair that is already open is reported as FileNotFoundException, whose message covers both
    // "not found" and "busy".
    if (OPENED.get(pair = new PlacePathPair(fileSystem, path)) != null)
      throw new FileNotFoundException("File.open: файл " + path + " не найден или занят.", path);
    IOStream openedIOStream;
    InputStream openedInputStream;
    OutputStream openedOutputStream;
    // Mode 1 opens only a plain input stream and no IOStream. Modes 2 and 3 open one IOStream and
    // take its input side only for mode 3, so in mode 2 the input wrapper stays null.
    if (mode == READ) {
      openedIOStream = null;
      openedInputStream = ((VirtualFileSystemReadOnly)fileSystem).openFileForRead(path);
      openedOutputStream = null;
    } else {
      openedIOStream = ((VirtualFileSystemReadWrite)fileSystem).openFileForReadWrite(path);
      openedInputStream = (mode == READ_WRITE ? openedIOStream.getInputStream() : null);
      openedOutputStream = openedIOStream.getOutputStream();
    }
    File file = new File((VirtualFileSystemReadOnly) fileSystem, path, mode);
    file.openedIOStream = openedIOStream;
    if (openedInputStream != null)
      file.openedInputStream = file.new LocalInputStream(openedInputStream);
    if (openedOutputStream != null)
      file.openedOutputStream = file.new LocalOutputStream(openedOutputStream);
    // Registration comes last, so an open that throws while opening streams leaves no registry
    // entry.
    OPENED.put(pair, file);
    return file;
  }
  
  private final int mode;
  private final String path;
  private final VirtualFileSystemReadOnly place;
  /**
   * Null in READ mode; fastClose then closes the input wrapper's inner stream instead.
   */
  private IOStream openedIOStream;
  private LocalInputStream openedInputStream;
  private LocalOutputStream openedOutputStream;
  /**
   * Guards the flags and stream fields below; the inner wrappers lock it too, which lets them
   * trigger fastClose safely.
   */
  final Object monitor;
  /**
   * True while the corresponding wrapper is handed out; fastClose clears both flags and sets
   * closed.
   */
  boolean hasInputStream;
  boolean hasOutputStream;
  boolean closed;

  private File(VirtualFileSystemReadOnly place, String path, int mode) {
    this.mode = mode;
    this.path = path;
    this.place = place;
    monitor = new Object();
  }

  /**
   * Repeated calls do nothing once the file is closed.
   */
  public void close() throws IOException {
    synchronized (monitor) {
      if (!closed) {
        fastClose();
      }
    }
  }

  /**
   * Decides the outcome under the monitor but does the stream work outside it, throwing only after
   * the lock is released.
   */
  public void truncate(long byteOffset) throws IOException {
    IOStream openedIOStream = null;
    long position;

    final int NOT_CLOSED = 0;
    final int CLOSED = 1;
    final int WRITE_ACCESS_DENIED = 2;
    int test = NOT_CLOSED;

    synchronized (monitor) {
      if (closed) {
        test = CLOSED;
      } else if ((mode & WRITE) == 0) {
        test = WRITE_ACCESS_DENIED;
      } else openedIOStream = this.openedIOStream;
      if (test != NOT_CLOSED) {
        openedIOStream = null;
      }
    }

    if (openedIOStream == null) {
      if (test == CLOSED) {
        throw new ClosedFileException("FileConnection.truncate: файл закрыт.");
      }
      throw new IllegalModeException("FileConnection.truncate: требуется доступ для записи.");
    } else {
      // Saves the current position, truncates at byteOffset, then restores the position. For
      // example, at position 100, truncate(40) cuts the file at 40 and the position is put back to
      // 100.
      position = openedIOStream.position();
      openedIOStream.resetOutputStream();
      openedIOStream.position(byteOffset);
      openedIOStream.truncate();
      openedIOStream.resetOutputStream();
      openedIOStream.position(position);
    }
  }

  public int getMode() {
    return mode;
  }

  /**
   * The input stream can be handed out once; a second call throws until the wrapper is closed, and
   * closing it may close the whole file.
   */
  public InputStream openInputStream() throws IOException {
    final int NOT_CLOSED_AND_OPENED_READ = 0;
    final int CLOSED = 1;
    final int OPENED_NOT_READ = 2;
    final int ALREADY_OPENED = 3;
    int test = NOT_CLOSED_AND_OPENED_READ;
    InputStream localInputStream;
    IOStream ioStream;

    synchronized (monitor) {
      if (closed) {
        test = CLOSED;
        localInputStream = null;
      } else if ((mode & READ) == 0) {
        test = OPENED_NOT_READ;
        localInputStream = null;
      } else if (hasInputStream) {
        test = ALREADY_OPENED;
        localInputStream = null;
      } else {
        // In READ_WRITE mode the shared IOStream's input side is reset. In READ mode there is no
        // IOStream, so nothing is reset.
        if ((ioStream = this.openedIOStream) != null) ioStream.resetInputStream();
        hasInputStream = true;
        localInputStream = this.openedInputStream;
      }
    }

    if (test == NOT_CLOSED_AND_OPENED_READ) {
      return localInputStream;
    } else if (test == CLOSED) {
      throw new ClosedFileException("FileConnection.openInputStream: файл закрыт.");
    } else if (test == OPENED_NOT_READ) {
      throw new IllegalModeException("FileConnection.openInputStream: требуется доступ для чтения.");
    } else {
      throw new IOException("FileConnection.openInputStream: поток ввода уже был открыт ранее.");
    }
  }

  public OutputStream openOutputStream() throws IOException {
    final int NOT_CLOSED_AND_OPENED_WRITE = 0;
    final int CLOSED = 1;
    final int OPENED_NOT_WRITE = 2;
    final int ALREADY_OPENED = 3;
    int test = NOT_CLOSED_AND_OPENED_WRITE;
    OutputStream localOutputStream;

    synchronized (monitor) {
      if (closed) {
        test = CLOSED;
        localOutputStream = null;
      } else if ((mode & WRITE) == 0) {
        test = OPENED_NOT_WRITE;
        localOutputStream = null;
      } else if (hasOutputStream) {
        test = ALREADY_OPENED;
        localOutputStream = null;
      } else {
        // Any mode that reaches here has the WRITE bit, and every such mode opened an IOStream, so
        // the field is non-null.
        openedIOStream.resetOutputStream();
        hasOutputStream = true;
        localOutputStream = this.openedOutputStream;
      }
    }

    if (test == NOT_CLOSED_AND_OPENED_WRITE) {
      return localOutputStream;
    } else if (test == CLOSED) {
      throw new ClosedFileException("FileConnection.openOutputStream: файл закрыт.");
    } else if (test == OPENED_NOT_WRITE) {
      throw new IllegalModeException("FileConnection.openOutputStream: требуется доступ для записи.");
    } else {
      throw new IOException("FileConnection.openOutputStream: поток вывода уже был открыт ранее.");
    }
  }

  public InputStream openInputStream(long byteOffset) throws IOException {
    final int NOT_CLOSED_AND_OPENED_READ = 0;
    final int CLOSED = 1;
    final int OPENED_NOT_READ = 2;
    final int ALREADY_OPENED = 3;
    int test = NOT_CLOSED_AND_OPENED_READ;
    InputStream localInputStream;
    IOStream ioStream;

    synchronized (monitor) {
      if (closed) {
        test = CLOSED;
        localInputStream = null;
      } else if ((mode & READ) == 0) {
        test = OPENED_NOT_READ;
        localInputStream = null;
      } else if (hasInputStream) {
        test = ALREADY_OPENED;
        localInputStream = null;
      } else {
        if ((ioStream = openedIOStream) != null) ioStream.resetInputStream();
        hasInputStream = true;
        (localInputStream = openedInputStream).skip(byteOffset);
      }
    }

    if (test == NOT_CLOSED_AND_OPENED_READ) {
      return localInputStream;
    } else if (test == CLOSED) {
      throw new ClosedFileException("FileConnection.openInputStream: файл закрыт.");
    } else if (test == OPENED_NOT_READ) {
      throw new IllegalModeException("FileConnection.openInputStream: требуется доступ для чтения.");
    } else {
      throw new IOException("FileConnection.openInputStream: поток ввода уже был открыт ранее.");
    }
  }

  public OutputStream openOutputStream(long byteOffset) throws IOException {
    final int NORMAL = 0;
    final int CLOSED = 1;
    final int OPENED_NOT_WRITE = 2;
    final int ALREADY_OPENED = 3;
    int test = NORMAL;
    IOStream openedIOStream;
    OutputStream localOutputStream;

    synchronized (monitor) {
      if (closed) {
        test = CLOSED;
        localOutputStream = null;
      } else if ((mode & WRITE) == 0) {
        test = OPENED_NOT_WRITE;
        localOutputStream = null;
      } else if (hasOutputStream) {
        test = ALREADY_OPENED;
        localOutputStream = null;
      } else {
        (openedIOStream = this.openedIOStream).resetOutputStream();
        // Places the write position so output starts at byteOffset; for example, offset 10 makes
        // the first written byte land at offset 10.
        openedIOStream.position(byteOffset);
        hasOutputStream = true;
        localOutputStream = this.openedOutputStream;
      }
    }

    if (test == NORMAL) {
      return localOutputStream;
    } else if (test == CLOSED) {
      throw new ClosedFileException("FileConnection.openOutputStream: файл закрыт.");
    } else if (test == OPENED_NOT_WRITE) {
      throw new IllegalModeException("FileConnection.openOutputStream: требуется доступ для записи.");
    } else {
      throw new IOException("FileConnection.openOutputStream: поток вывода уже был открыт ранее.");
    }
  }

  public String getPath() {
    return path;
  }
  
  /**
   * Returns null before the stream is handed out and after it or the file is closed.
   */
  public InputStream getInputStream() {
    return hasInputStream ? openedInputStream : null;
  }

  public OutputStream getOutputStream() {
    return hasOutputStream ? openedOutputStream : null;
  }
  
  public VirtualFileSystemReadOnly getPlace() {
    return place;
  }

  /**
   * Forwards to the real stream but checks hasInputStream without locking, so once the wrapper or
   * file is closed further reads throw IOException.
   */
  private final class LocalInputStream extends InputStream {
    final InputStream stream;

    public LocalInputStream(InputStream stream) {
      this.stream = stream;
    }

    /**
     * Closing input closes the file only if no output wrapper is held; with both held, the file
     * stays open until the output wrapper is also closed.
     */
    public void close() throws IOException {
      synchronized (monitor) {
        if (hasInputStream) {
          hasInputStream = false;
          if (!hasOutputStream) {
            fastClose();
          }
        }
      }
    }

    public void reset() throws IOException {
      if (!hasInputStream) {
        throw new IOException("InputStream.reset: поток ввода закрыт.");
      }
      stream.reset();
    }

    /**
     * mark and markSupported pass straight through with no closed check.
     */
    public void mark(int readlimit) {
      stream.mark(readlimit);
    }

    public boolean markSupported() {
      return stream.markSupported();
    }

    public int available() throws IOException {
      if (!hasInputStream) {
        throw new IOException("InputStream.available: поток ввода закрыт.");
      }
      return stream.available();
    }

    public int read() throws IOException {
      if (!hasInputStream) {
        throw new IOException("InputStream.read: поток ввода закрыт.");
      }
      return stream.read();
    }

    public int read(byte[] b) throws IOException {
      if (!hasInputStream) {
        throw new IOException("InputStream.read: поток ввода закрыт.");
      }
      return stream.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
      if (!hasInputStream) {
        throw new IOException("InputStream.read: поток ввода закрыт.");
      }
      return stream.read(b, off, len);
    }

    public long skip(long n) throws IOException {
      if (!hasInputStream) {
        throw new IOException("InputStream.skip: поток ввода закрыт.");
      }
      return stream.skip(n);
    }

    public String toString() {
      return stream.toString();
    }
  }

  /**
   * Output counterpart of LocalInputStream, with the same unlocked flag checks before each
   * forwarded call.
   */
  private final class LocalOutputStream extends OutputStream {
    final OutputStream stream;

    public LocalOutputStream(OutputStream stream) {
      this.stream = stream;
    }

    /**
     * Mirrors the input close: the file is closed only once neither wrapper is held.
     */
    public void close() throws IOException {
      synchronized (monitor) {
        if (hasOutputStream) {
          hasOutputStream = false;
          if (!hasInputStream) {
            fastClose();
          }
        }
      }
    }

    public void flush() throws IOException {
      if (!hasOutputStream) {
        throw new IOException("OutputStream.flush: поток вывода закрыт.");
      }
      stream.flush();
    }

    public void write(int b) throws IOException {
      if (!hasOutputStream) {
        throw new IOException("OutputStream.write: поток вывода закрыт.");
      }
      stream.write(b);
    }

    public void write(byte[] b) throws IOException {
      if (!hasOutputStream) {
        throw new IOException("OutputStream.write: поток вывода закрыт.");
      }
      stream.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
      if (!hasOutputStream) {
        throw new IOException("OutputStream.write: поток вывода закрыт.");
      }
      stream.write(b, off, len);
    }

    public String toString() {
      return stream.toString();
    }
  }

  /**
   * Every caller in this class holds the monitor when calling. The key is rebuilt from the stored
   * place, which is the resolved file system, so it matches the key open registered.
   */
  void fastClose() throws IOException {
    // Copies are taken before the fields are nulled so the underlying stream can still be closed
    // afterwards.
    final IOStream openedIOStream = this.openedIOStream;
    final LocalInputStream openedInputStream = this.openedInputStream;
    OPENED.remove(new PlacePathPair(place, path));
    closed = true;
    hasInputStream = false;
    hasOutputStream = false;
    this.openedIOStream = null;
    this.openedInputStream = null;
    this.openedOutputStream = null;
    // With an IOStream (modes 2 and 3) closing it ends both sides; otherwise only the raw input
    // stream from READ mode is closed.
    if (openedIOStream != null) {
      openedIOStream.close();
    } else {
      openedInputStream.stream.close();
    }
  }
}

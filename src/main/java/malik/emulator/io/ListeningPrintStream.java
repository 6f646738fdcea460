package malik.emulator.io;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A PrintStream that also tells its listeners what is printed. Characters and strings reach them
 * as text; numbers, line ends and written bytes as bytes. The start installs one as System.out and
 * one as System.err.
 */
public class ListeningPrintStream extends PrintStream {
	private final CopyOnWriteArrayList<PrintListener> listeners = new CopyOnWriteArrayList<PrintListener>();
	/** Above 0 while text is being printed, so its bytes are not told again. */
	private int textDepth;

	public ListeningPrintStream(OutputStream out) {
		super(out, true);
	}

	public void addPrintListener(PrintListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removePrintListener(PrintListener listener) {
		listeners.remove(listener);
	}

	public void write(int b) {
		synchronized (this) {
			super.write(b);
			if (textDepth == 0) {
				for (PrintListener listener : listeners) {
					listener.write(new byte[] { (byte) b }, 0, 1);
				}
			}
		}
	}

	public void write(byte[] buffer, int offset, int length) {
		synchronized (this) {
			super.write(buffer, offset, length);
			if (textDepth == 0) {
				for (PrintListener listener : listeners) {
					listener.write(buffer, offset, length);
				}
			}
		}
	}

	public synchronized void print(char c) {
		textDepth++;
		try {
			super.print(c);
		} finally {
			textDepth--;
		}
		for (PrintListener listener : listeners) {
			listener.print(c);
		}
	}

	public synchronized void print(char[] chars) {
		textDepth++;
		try {
			super.print(chars);
		} finally {
			textDepth--;
		}
		for (PrintListener listener : listeners) {
			listener.print(chars);
		}
	}

	public synchronized void print(String string) {
		String s = String.valueOf(string);
		textDepth++;
		try {
			super.print(s);
		} finally {
			textDepth--;
		}
		for (PrintListener listener : listeners) {
			listener.print(s);
		}
	}

	public void print(Object object) {
		print(String.valueOf(object));
	}

	public synchronized void println() {
		textDepth++;
		try {
			super.println();
		} finally {
			textDepth--;
		}
		for (PrintListener listener : listeners) {
			listener.println();
		}
	}
}

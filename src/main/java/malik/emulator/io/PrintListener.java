package malik.emulator.io;

/**
 * Told what is printed on a ListeningPrintStream: text as characters, anything else as bytes.
 */
public interface PrintListener {
	public void write(byte[] buffer, int offset, int length);
	public void print(char c);
	public void print(char[] chars);
	public void print(String string);
	public void println();
}

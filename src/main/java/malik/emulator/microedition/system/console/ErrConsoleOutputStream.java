package malik.emulator.microedition.system.console;

import malik.emulator.microedition.system.ConsoleOutputStream;

/**
 * Поток вывода System.err.
 */
public class ErrConsoleOutputStream extends ConsoleOutputStream {
	
	/** Цвет вывода в System.err - красный. */
	public static final int COLOR = 0xFF4040;
	
	public ErrConsoleOutputStream() {
		// Passes the file name and COLOR to the base stream.
		super("/err.txt", false, COLOR);
	}
	
}

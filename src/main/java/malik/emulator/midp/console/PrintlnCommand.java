package malik.emulator.midp.console;

import java.io.PrintStream;

/**
 * Prints its arguments to a stream, each on a line of its own, and a line end after the last; with
 * no arguments, just the line end.
 */
public class PrintlnCommand extends PrintCommand {
	private final PrintStream stream;

	public PrintlnCommand(PrintStream stream, String name, String help) {
		super(stream, name, help);
		this.stream = stream;
	}

	public void run(String[] arguments) {
		super.run(arguments);
		stream.println();
	}
}

package malik.emulator.midp.console;

import java.io.PrintStream;

import malik.emulator.midp.ConsoleCommand;

/**
 * Prints its arguments to a stream, each on a line of its own, with no line end after the last.
 */
public class PrintCommand extends ConsoleCommand {
	private final PrintStream stream;

	public PrintCommand(PrintStream stream, String name, String help) {
		super(name, help);
		this.stream = stream;
	}

	public void run(String[] arguments) {
		for (int i = 0; i < arguments.length; i++) {
			if (i > 0) {
				stream.println();
			}
			stream.print(arguments[i]);
		}
		stream.flush();
	}
}

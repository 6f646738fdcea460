package malik.emulator.midp;

import java.lang.ref.Reference;

/**
 * A command of the console: its name, its help and what it does with its arguments. A command
 * made without help is hidden from the list of commands.
 */
public abstract class ConsoleCommand {
	private final String name;
	private final String help;
	private Reference consoleScreen;

	public ConsoleCommand(String name, String help) {
		if (name == null) {
			throw new NullPointerException("ConsoleCommand: параметр name равен нулевой ссылке.");
		}
		this.name = name;
		this.help = help;
	}

	public ConsoleCommand(String name) {
		this(name, null);
	}

	public final String getName() {
		return name;
	}

	public final String getHelp() {
		return help;
	}

	public final boolean isHide() {
		return help == null;
	}

	/** The console the command belongs to, or null when it belongs to none or is gone. */
	public final ConsoleScreen getConsoleScreen() {
		Reference reference;
		return (reference = consoleScreen) == null ? null : (ConsoleScreen) reference.get();
	}

	public final void setConsoleScreen(Reference reference) {
		consoleScreen = reference;
	}

	public abstract void run(String[] arguments);
}

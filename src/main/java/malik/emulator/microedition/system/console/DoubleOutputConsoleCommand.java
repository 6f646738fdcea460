/*
 * Console command that switches the copying of System.out and System.err output to the console on
 * or off through the static flag in ConsoleOutputStream, then reports the resulting state.
 */
package malik.emulator.microedition.system.console;

import malik.emulator.microedition.system.Console;
import malik.emulator.microedition.system.ConsoleCommand;
import malik.emulator.microedition.system.ConsoleOutputStream;

/**
 * Включает и выключает дублирование вывода из System.out и System.err
 * на консоль.
 */
public class DoubleOutputConsoleCommand extends ConsoleCommand {
	public DoubleOutputConsoleCommand() {
		super(
			"дубляж",
			"Использование:" +
			"\n дубляж" +
			"\n дубляж вкл" +
			"\n дубляж выкл" +
			"\n дубляж откл" +
			"\nВключает и выключает дублирование вывода через System.out и System.err на консоль." +
			"\nОтключение дублирования позволяет повысить быстродействие приложения." +
			"\nВариант без аргументов выводит на консоль текущее состояние."
		);
	}
	
	/**
	 * Any first argument other than вкл, выкл or откл leaves the flag unchanged, and extra
	 * arguments are ignored.
	 */
	protected void execute(String[] arguments, Console console) {
		if (arguments.length > 0) {
			String status = arguments[0];
			if ("вкл".equals(status))
				ConsoleOutputStream.setDoubleOutput(true);
			else if ("выкл".equals(status) || "откл".equals(status))
				ConsoleOutputStream.setDoubleOutput(false);
		}
		// Printed on every call, so a bare command or an unknown argument just reports the current
		// flag.
		console.println(
			ConsoleOutputStream.isDoubleOutput() ?
				"Дублирование вывода включено." :
				"Дублирование вывода отключено."
		);
	}
}

/*
 * Console command that reads or sets the frame-rate cap in the device settings: a parsed argument
 * is clamped to 1..99 and stored, otherwise the stored value is shown.
 */
package malik.emulator.microedition.system.console;

import malik.emulator.microedition.DeviceManager;
import malik.emulator.microedition.system.Console;
import malik.emulator.microedition.system.ConsoleCommand;

/**
 * Устанавливает и выводит максимум частоты кадров в секунду.
 */
public class FramesPerSecondConsoleCommand extends ConsoleCommand {
	public FramesPerSecondConsoleCommand() {
		super(
			"квс",
			"Использование:" +
			"\n квс" +
			"\n квс <целое число от 1 до 99>" +
			"\nВариант без аргумента выводит на консоль установленный максимум частоты кадров в секунду." +
			"\nВариант с одним аргументом задаёт новый максимум частоты кадров в секунду."
		);
	}
	
	protected void execute(String[] arguments, Console console) {
		// -1 marks "no valid argument" and survives a parse failure, because the throwing parseInt
		// never assigns value.
		int value = -1;
		if (arguments.length > 0) try {
			// Clamping turns "0" into 1 and "250" into 99, so value is positive whenever parsing
			// succeeds.
			if ((value = Integer.parseInt(arguments[0])) < 1)
				value = 1;
			if (value > 99) value = 99;
		} catch (NumberFormatException e) {}
		if (value > 0)
			DeviceManager.getInstance().getSettings().setMaximumFrequency(value);
		else value = DeviceManager.getInstance().getSettings().getMaximumFrequency();
		console.println("Максимум кадров в секунду: ".concat(Integer.toString(value)));
	}
}

package malik.emulator.microedition.system.console;

/**
 * Выводит текст в System.err с переносом на новую строку в конце.
 */
public class ErrPrintlnConsoleCommand extends PrintConsoleCommand {
	
	/**
	 * True makes the last string end with a line break in System.err.
	 */
	public ErrPrintlnConsoleCommand() {
		super(
			"ошибкалн",
			"Использование:" +
			"\n ошибкалн <строка1> <строка2> … <строкаN>" +
			"\nВыводит текст в System.err." +
			"\nВывод последней строки завершается переносом на новую строку.",
			System.err,
			true
		);
	}
}

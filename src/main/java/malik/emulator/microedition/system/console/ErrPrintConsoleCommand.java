package malik.emulator.microedition.system.console;

/**
 * Выводит текст в System.err без переноса на новую строку в конце.
 */
public class ErrPrintConsoleCommand extends PrintConsoleCommand {
	
	/**
	 * Same as ErrPrintlnConsoleCommand except false, so the last string is not followed by a line
	 * break.
	 */
	public ErrPrintConsoleCommand() {
		super(
			"ошибка",
			"Использование:" +
			"\n ошибка <строка1> <строка2> … <строкаN>" +
			"\nВыводит текст в System.err." +
			"\nВывод последней строки не завершается переносом на новую строку.",
			System.err,
			false
		);
	}
}

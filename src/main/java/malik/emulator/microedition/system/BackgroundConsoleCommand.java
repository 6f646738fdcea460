package malik.emulator.microedition.system;

/**
 * <code>BackgroundConsoleCommand</code> — это скрытая консольная команда,
 * которую можно выполнить как из консоли, так и в фоновом режиме.
 * 
 * <p>Основная функциональность <code>BackgroundConsoleCommand</code> заключается
 * в добавлении метода {@link #executeInBackground()}, вызываемого, когда
 * команду следует выполнить в фоновом режиме. В обычном режиме вызывается
 * метод {@link #execute(String[], Console)}.</p>
 */
abstract class BackgroundConsoleCommand extends ConsoleCommand {

	/**
	 * Конструктор <code>BackgroundConsoleCommand</code> создаёт скрытую
	 * консольную команду без справочного описания.
	 * @param name имя команды
	 */
	protected BackgroundConsoleCommand(String name) {
		// Goes through the package-private ConsoleCommand constructor, so every background command
		// is hidden and has a null help string. Only classes in this package can subclass it.
		super(name);
	}

	/**
	 * Метод вызывается для выполнения команды из консоли.
	 * @param arguments параметры-аргументы команды
	 * @param console консоль, из которой вызвана команда
	 */
	protected abstract void execute(String[] arguments, Console console);

	/**
	 * Выполнить команду в фоновом режиме.
	 * @see #execute(String[], Console)
	 */
	protected abstract void executeInBackground();
}

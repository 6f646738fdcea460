package malik.emulator.microedition.system;

/**
 * <code>ConsoleCommand</code> — это команда консоли, имеющая имя и краткое
 * справочное описание. Скрытые команды справочного описания не имеют.
 * 
 * @see Console
 */
public abstract class ConsoleCommand {

	/**
	 * Имя данной команды.
	 */
	final String name;

	/**
	 * Строка, определяющая краткое справочное описание команды. У скрытых
	 * команд равна <code>null</code>.
	 */
	final String help;

	/**
	 * Признак того, что данная команда скрытая.
	 */
	final boolean hidden;

	/**
	 * Конструктор <code>ConsoleCommand</code> создаёт новую команду и задаёт
	 * ей указанное имя и справочное описание.
	 * @param name имя команды
	 * @param help строка краткого справочного описания команды
	 * 
	 * @see #hidden
	 */
	protected ConsoleCommand(String name, String help) {
		// Commands built here are never hidden. The help string is stored as given and is not
		// checked, so a caller passing null gets a visible command with no help.
		this.hidden = false;
		this.name = name;
		this.help = help;
	}

	/**
	 * Создать скрытую команду без справочного описания.
	 * @param name имя команды
	 */
	ConsoleCommand(String name) {
		// Package-private, so only this package can create hidden commands. A hidden command
		// always has a null help string.
		this.hidden = true;
		this.name = name;
		this.help = null;
	}

	/**
	 * Возвратить имя данной команды.
	 * @see #name
	 * 
	 * @return имя команды
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Возвратить строку краткого справочного описания команды.
	 * @see #help
	 * 
	 * @return строка краткого справочного описания команды
	 */
	public final String getHelp() {
		return help;
	}

	/**
	 * Метод вызывается для выполнения команды.
	 * @param arguments параметры-аргументы команды
	 * @param console консоль, из которой вызвана команда
	 */
	protected abstract void execute(String[] arguments, Console console);
}

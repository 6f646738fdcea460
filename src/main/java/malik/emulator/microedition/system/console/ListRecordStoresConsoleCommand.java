/*
 * Console command that lists every record store name with a state label and a total count,
 * building the whole report on a separate thread and printing it in one call.
 */
package malik.emulator.microedition.system.console;

import javax.microedition.rms.RecordStore;

import malik.emulator.microedition.system.Console;
import malik.emulator.microedition.system.ConsoleCommand;

/**
 * Выводит список всех RecordStore приложения и их состояний.
 */
public class ListRecordStoresConsoleCommand extends ConsoleCommand {
	public ListRecordStoresConsoleCommand() {
		super(
			"записи",
			"Использование:" +
			"\n записи" +
			"\nВыводит на консоль список всех записей приложения." +
			"\nВ скобках указывается текущее состояние записи: зарезервирована, открыта, закрыта или ошибка."
		);
	}
	
	protected void execute(String[] arguments, final Console console) {
		// The listing runs off the calling thread; console is final so that the anonymous Thread
		// can capture it.
		new Thread("записи") {
			public void run() {
				String[] records = RecordStore.listRecordStores();
				malik.emulator.util.StringBuilder text = new malik.emulator.util.StringBuilder();
				int len = records.length;
				for (int i = 0; i < len; i++) {
					String name = records[i];
					text.append(name);
					// States 0, 1 and 2 get the reserved, open and closed labels; any other value
					// is labelled as an error.
					switch (RecordStore.getState(name)) {
						case 0:
							text.append(" (зарезервирована)\n");
							break;
						case 1:
							text.append(" (открыта)\n");
							break;
						case 2:
							text.append(" (закрыта)\n");
							break;
						default:
							text.append(" (ошибка)\n");
					}
				}
				// The count line has no trailing newline because println adds one; with no stores
				// only the zero count is printed.
				console.println(
					text.append("Всего записей: ").append(len).toString()
				);
			}
		}.start();
	}
}

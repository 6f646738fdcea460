package malik.emulator.microedition.system.console;

import malik.emulator.microedition.DeviceManager;
import malik.emulator.microedition.DeviceSettings;
import malik.emulator.microedition.system.Console;
import malik.emulator.microedition.system.ConsoleCommand;

/**
 * Выводит текущую клавишу компьютера для каждой клавиши устройства
 * или устанавливает новую.
 */
public class DeviceKeyConsoleCommand extends ConsoleCommand {
	
	/**
	 * Parallel to DEVICE_KEY_NAMES: the code at index i belongs to the name at index i, so both
	 * arrays must keep the same length and order.
	 */
	private static final int DEVICE_KEY_CODES[] = {
		49,
		50,
		51,
		52,
		53,
		54,
		55,
		56,
		57,
		42,
		48,
		35,
		38,
		36,
		40,
		41,
		43,
		37,
		39,
		44,
		46
	};
	private static final String DEVICE_KEY_NAMES[] = {
		"1",
		"2",
		"3",
		"4",
		"5",
		"6",
		"7",
		"8",
		"9",
		"*",
		"0",
		"#",
		"вверх",
		"вниз",
		"влево",
		"вправо",
		"выбор",
		"лкв",
		"пкв",
		"консоль",
		"выход"
	};
	
	
	/**
	 * Возвращает код клавиши компьютера по её названию без учёта регистра
	 * через {@link DeviceSettings#stringToKey(String)}.
	 * @param name название клавиши.
	 * @return код клавиши компьютера или 0, если такой клавиши нет.
	 */
	private static int getCompjuterKey(String name) {
		// The name is upper-cased before lookup, so case does not matter; null returns 0 without
		// calling stringToKey.
		return name == null ? 0 : DeviceSettings.stringToKey(name.toUpperCase());
	}
	
	
	/**
	 * Возвращает код клавиши устройства по её названию.
	 * @param name название клавиши устройства.
	 * @return код клавиши устройства или 0, если такой клавиши нет у устройства.
	 */
	private static int getDeviceKeyCode(String name) {
		if (name == null) return 0;
		// Device names must match exactly, including case. 0 means "not found", so no entry in
		// DEVICE_KEY_CODES may be 0.
		for (int i = DEVICE_KEY_NAMES.length; i-- > 0;)
			if (name.equals(DEVICE_KEY_NAMES[i])) return DEVICE_KEY_CODES[i];
		return 0;
	}
	
	public DeviceKeyConsoleCommand() {
		super(
			"клавиша",
			"Использование:" +
			"\n клавиша" +
			"\n клавиша <клавиша устройства>" +
			"\n клавиша <клавиша устройства> <клавиша компьютера>" +
			"\nВариант без аргументов выводит на консоль все клавиши устройства" +
			" и эквивалентные им клавиши компьютера." +
			"\nВариант с одним аргументом выводит на консоль клавишу устройства" +
			" и эквивалентную ей клавишу компьютера." +
			"\nВариант с двумя аргументами задаёт новую эквивалентную клавишу" +
			" компьютера для заданной клавиши устройства." +
			"\nСледите за тем, чтобы для разных клавиш устройства были заданы" +
			" разные клавиши компьютера."
		);
	}
	
	/**
	 * No arguments lists every key, one shows a single key, and two or more assign a key.
	 * Arguments after the second are ignored.
	 */
	protected void execute(String[] arguments, Console console) {
		int alen = arguments.length;
		DeviceSettings proxy = DeviceManager.getInstance().getSettings();
		if (alen <= 0) { // вывод всех сочетаний
			malik.emulator.util.StringBuilder text = new malik.emulator.util.StringBuilder();
			int len = DEVICE_KEY_NAMES.length;
			for (int i = 0; i < len; i++)
				text.append(DEVICE_KEY_NAMES[i])
					.append(" – ")
					.append(DeviceSettings.keyToString(
						proxy.getKeyUsedAs(DEVICE_KEY_CODES[i])
					))
					.append('\n');
			// All lines go out in one print call, each already ending with '\n'.
			console.print(text.toString());
		} else if (alen == 1) { // вывод комбинации для одной клавиши устройства
			String argument;
			int deviceKey;
			// The unknown name is echoed back as typed.
			if ((deviceKey = getDeviceKeyCode(argument = arguments[0])) == 0)
				console.println("Неизвестная клавиша устройства ".concat(argument));
			else
				console.println(
					new malik.emulator.util.StringBuilder()
						.append(argument)
						.append(" – ")
						.append(DeviceSettings.keyToString(
							proxy.getKeyUsedAs(deviceKey)
						))
						.toString()
				);
		} else { // назначение другой клавиши компьютера для клавиши устройства
			String argument;
			int deviceKey;
			if ((deviceKey = getDeviceKeyCode(argument = arguments[0])) == 0)
				console.println("Неизвестная клавиша устройства ".concat(argument));
			else {
				int compjuterKey;
				// The argument is reused so the error message names the computer key that failed.
				// The mapping is set only when both keys resolve, and nothing here checks whether
				// another device key already uses that computer key.
				if ((compjuterKey = getCompjuterKey(argument = arguments[1])) == 0)
					console.println("Неизвестная клавиша компьютера ".concat(argument));
				else proxy.setKeyUsedAs(deviceKey, compjuterKey);
			}
		}
	}
}

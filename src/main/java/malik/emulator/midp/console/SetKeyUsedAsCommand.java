/*
 * Console command that lists, shows or changes which computer key stands in for each emulated
 * device key. Device key names are resolved through two parallel tables here. Computer key names
 * and codes are converted by MIDletProxy, and the mapping itself is read and written on the
 * MIDletProxy instance. A code of 0 from either lookup means the name was not recognised, and the
 * command then reports the name and stops.
 */
package malik.emulator.midp.console;

import javax.microedition.lcdui.MIDletProxy;

import malik.emulator.midp.ConsoleCommand;
import malik.emulator.midp.ConsoleScreen;

public class SetKeyUsedAsCommand extends ConsoleCommand {

    /**
     * Parallel to DEVICE_KEY_NAMES: entry i here is the code for name i there, so both tables must
     * keep the same length and order (21 entries each).
     */
    private static final int[] DEVICE_KEY_CODES = {
        49, 50, 51, 52, 53, 54, 55, 56, 57,
        42, 48, 35, 38, 36, 40, 41, 43, 37, 39, 44, 46
    };

    private static final String[] DEVICE_KEY_NAMES = {
        "1", "2", "3", "4", "5", "6", "7", "8", "9",
        "*", "0", "#", "вверх", "вниз", "влево", "вправо", "выбор", "лкв", "пкв", "консоль", "выход"
    };

    /**
     * Scans the names from the last entry down and returns the code at the matching index, or 0
     * for null or an unknown name; no listed code is 0, so 0 is a safe "not found" value.
     */
    private static int getDeviceKey(String name) {
        if (name == null) {
            return 0;
        }
        for (int i = DEVICE_KEY_NAMES.length; --i >= 0;) {
            if (name.equals(DEVICE_KEY_NAMES[i])) {
                return DEVICE_KEY_CODES[i];
            }
        }
        return 0;
    }

    /**
     * The name is upper-cased before lookup, so "a" and "A" resolve to the same computer key; null
     * gives 0 without calling MIDletProxy.
     */
    private static int getComputerKey(String name) {
        return name == null ? 0 : MIDletProxy.getSystemKeyCode(name.toUpperCase());
    }

    public SetKeyUsedAsCommand() {
        super("клавиша", "Использование:\n" +
                "  клавиша\n" +
                "  клавиша <клавиша устройства>\n" +
                "  клавиша <клавиша устройства> <клавиша компьютера>\n" +
                "Вариант без аргументов – вывод на консоль всех клавиш устройства с эквивалентными " +
                "клавишами компьютера.\n" +
                "Вариант с одним аргументом – вывод на консоль текущей эквивалентной клавиши компьютера " +
                "для заданной клавиши устройства.\n" +
                "Вариант с двумя аргументами устанавливает новую эквивалентную клавишу компьютера для " +
                "заданной клавиши устройства. Следите за тем, чтобы для разных клавиш устройства были " +
                "заданы разные клавиши компьютера.");
    }

    public void run(String[] arguments) {
        String s;
        ConsoleScreen console = getConsoleScreen();
        if (console == null) {
            return;
        }
        MIDletProxy m = MIDletProxy.getInstance();
        int l = arguments.length;
        if (l <= 0) {
            // Lists every device key in table order, each followed by the name of the computer key
            // it is currently mapped to.
            for (int i = 0, length = DEVICE_KEY_NAMES.length; i < length; i++) {
                console.print(DEVICE_KEY_NAMES[i]);
                console.print(" – ");
                console.print(MIDletProxy.getSystemKeyName(m.getKeyUsedAs(DEVICE_KEY_CODES[i])));
                console.println();
            }
            return;
        }
        if (l == 1) {
            // s keeps the raw argument so the error message can echo exactly what the user typed.
            int key = getDeviceKey(s = arguments[0]);
            if (key == 0) {
                console.print("Неизвестная клавиша устройства ".concat(s));
                console.println();
                return;
            }
            console.print("Эквивалентная клавиша – ".concat(MIDletProxy.getSystemKeyName(m.getKeyUsedAs(key))));
            console.println();
            return;
        }
        // With two or more arguments only the first two are used; the device key is checked before
        // the computer key, so only the first bad name is reported.
        int deviceKey = getDeviceKey(s = arguments[0]);
        if (deviceKey == 0) {
            console.print("Неизвестная клавиша устройства ".concat(s));
            console.println();
            return;
        }
        int computerKey = getComputerKey(s = arguments[1]);
        if (computerKey == 0) {
            console.print("Неизвестная клавиша компьютера ".concat(s));
            console.println();
            return;
        }
        m.setKeyUsedAs(deviceKey, computerKey);
    }
}

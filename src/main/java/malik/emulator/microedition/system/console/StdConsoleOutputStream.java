package malik.emulator.microedition.system.console;

import malik.emulator.microedition.system.ConsoleOutputStream;

/**
 * Файл вывода в консоль.
 */
public class StdConsoleOutputStream extends ConsoleOutputStream {

  public static final int COLOR = 0x00C000;

    /**
     * Конструктор вызывает конструктор суперкласса
     * и передает аргументы в суперкласс.
     */
    public StdConsoleOutputStream() {
        // Output goes to "/out.txt"; false and COLOR are passed to ConsoleOutputStream unchanged.
        super("/out.txt", false, COLOR);
    }
}

/*
 * Registers the "ошибка" console command, passing System.err to PrintCommand, which does the
 * printing. The help text promises one line per argument and no final line break.
 */
package malik.emulator.midp.console;

public class SystemErrPrintCommand extends PrintCommand {

    public SystemErrPrintCommand() {
        super(System.err, "ошибка", "Использование:\n" +
                "  ошибка <текст>\n" +
                "  ошибка <текст 1> <текст 2> … <текст n>\n" +
                "Вывод (печать) текста в поток System.err. Если указано несколько аргументов, то " +
                "каждый из них печатается на отдельной строке. " +
                "Перенос на новую строку в конце НЕ печатается.");
    }
}

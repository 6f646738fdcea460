/*
 * Registers the "вывод" console command, passing System.out to PrintCommand, which does the
 * printing. The help text promises one line per argument and no final line break.
 */
package malik.emulator.midp.console;

public class SystemOutPrintCommand extends PrintCommand {

    public SystemOutPrintCommand() {
        super(System.out, "вывод", "Использование:\n" +
                "  вывод <текст>\n" +
                "  вывод <текст 1> <текст 2> … <текст n>\n" +
                "Вывод (печать) текста в поток System.out. Если указано несколько аргументов, то " +
                "каждый из них печатается на отдельной строке. " +
                "Перенос на новую строку в конце НЕ печатается.");
    }
}

/*
 * Registers the "ошибкалн" console command, passing System.err to PrintlnCommand, which does the
 * printing. The help text allows calling it with no arguments and promises a final line break.
 */
package malik.emulator.midp.console;

public class SystemErrPrintlnCommand extends PrintlnCommand {

    public SystemErrPrintlnCommand() {
        super(System.err, "ошибкалн", "Использование:\n" +
                "  ошибкалн\n" +
                "  ошибкалн <текст>\n" +
                "  ошибкалн <текст 1> <текст 2> … <текст n>\n" +
                "Вывод (печать) текста в поток System.err. Если указано несколько аргументов, то " +
                "каждый из них печатается на отдельной строке. " +
                "Перенос на новую строку в конце печатается.");
    }
}

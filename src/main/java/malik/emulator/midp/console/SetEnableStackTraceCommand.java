/*
 * Console command that reports or switches the stack-trace flag kept by ThrowableStackTrace. With
 * no argument it prints whether the flag is set; "вкл" sets it, and "выкл" or "откл" clear it.
 */
package malik.emulator.midp.console;

import malik.emulator.midp.ConsoleCommand;
import malik.emulator.midp.ConsoleScreen;
import malik.emulator.util.ThrowableStackTrace;

public class SetEnableStackTraceCommand extends ConsoleCommand {

    public SetEnableStackTraceCommand() {
        super("трассировка", "Использование:\n" +
                "  трассировка\n" +
                "  трассировка вкл\n" +
                "  трассировка выкл\n" +
                "  трассировка откл\n" +
                "Включает или выключает трассировку стека в исключениях. " +
                "Отключение трассировки стека позволяет повысить быстродействие приложения. Вариант без аргументов – вывод на консоль текущего состояния.");
    }

    public void run(String[] arguments) {
        ConsoleScreen console = getConsoleScreen();
        // Without a console screen the command returns at once, so even an argument that would
        // change the flag is not applied.
        if (console == null) {
            return;
        }
        if (arguments.length <= 0) {
            console.print(ThrowableStackTrace.enabled() ? "Трассировка стека сейчас включена.\n" : "Трассировка стека сейчас отключена.\n");
            return;
        }
        String command = arguments[0];
        if ("вкл".equals(command)) {
            ThrowableStackTrace.enable(true);
            return;
        }
        // Any other first argument is ignored without a message, and arguments after the first are
        // never read.
        if ("выкл".equals(command) || "откл".equals(command)) {
            ThrowableStackTrace.enable(false);
            return;
        }
    }
}

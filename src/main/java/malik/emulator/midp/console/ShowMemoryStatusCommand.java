/*
 * Console command and helpers that format byte counts in Russian units for printing memory status.
 * The int formatter can also show the exact byte count, while the long formatter only rounds down
 * to whole units. run picks precise mode from its argument and prints the total and free sizes
 * that way. The collected size always goes through the long formatter.
 */
package malik.emulator.midp.console;

import malik.emulator.io.PrintListener;
import java.io.PrintStream;

import malik.emulator.midp.ConsoleCommand;
import malik.emulator.midp.ConsoleScreen;
import malik.emulator.vm.Memory;

public class ShowMemoryStatusCommand extends ConsoleCommand {

    /**
     * Kept as long so that EB (2^60) and the range checks in the long formatter stay within long
     * arithmetic without overflow.
     */
    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;
    private static final long TB = GB * 1024;
    private static final long PB = TB * 1024;
    private static final long EB = PB * 1024;

    /**
     * Both printDataSize overloads write the same text as dataSizeToString and add no line break.
     */
    public static void printDataSize(PrintStream printStream, int size, boolean precisely) {
        printStream.print(dataSizeToString(size, precisely));
    }
    
    public static void printDataSize(PrintListener printListener, int size, boolean precisely) {
        printListener.print(dataSizeToString(size, precisely));
    }

    /**
     * Units are taken by shifting, which rounds down: 1536 with precisely set gives "1 КБ (1536
     * байт)", and without it gives "1 КБ".
     */
    public static String dataSizeToString(int size, boolean precisely) {
        if (size >= 0 && size < KB) {
            return Integer.toString(size)
                    .concat(" ").concat("байт");
        }
        if (size >= KB && size < MB) {
            return precisely
                    ? Integer.toString(size >> 10)
                            .concat(" ").concat("КБ").concat(" (")
                            .concat(Integer.toString(size))
                            .concat(" ").concat("байт").concat(")")
                    : Integer.toString(size >> 10)
                            .concat(" ").concat("КБ");
        }
        if (size >= MB && size < GB) {
            return precisely
                    ? Integer.toString(size >> 20)
                            .concat(" ").concat("МБ").concat(" (")
                            .concat(Integer.toString(size))
                            .concat(" ").concat("байт").concat(")")
                    : Integer.toString(size >> 20)
                            .concat(" ").concat("МБ");
        }
        // Negative values are treated as unsigned sizes of 2 GB and more
        long lsize = size & 0xFFFFFFFFl;
        // Example: -1 becomes 4294967295 as unsigned, and 4294967295 >> 30 gives "3 ГБ".
        return precisely
                ? Long.toString(lsize >> 30)
                        .concat(" ").concat("ГБ").concat(" (")
                        .concat(Long.toString(lsize))
                        .concat(" ").concat("байт").concat(")")
                : Long.toString(lsize >> 30)
                        .concat(" ").concat("ГБ");
    }

    /**
     * Unlike the int overload this has no precise form, and negative values pass none of the
     * ranges, so they reach the final branch.
     */
    public static String dataSizeToString(long size) {
        if (size >= 0l && size < KB) {
            return Integer.toString((int) size)
                    .concat(" ").concat("байт");
        }
        if (size >= KB && size < MB) {
            return Integer.toString((int) (size >> 10))
                    .concat(" ").concat("КБ");
        }
        if (size >= MB && size < GB) {
            return Integer.toString((int) (size >> 20))
                    .concat(" ").concat("МБ");
        }
        if (size >= GB && size < TB) {
            return Integer.toString((int) (size >> 30))
                    .concat(" ").concat("ГБ");
        }
        if (size >= TB && size < PB) {
            return Integer.toString((int) (size >> 40))
                    .concat(" ").concat("ТБ");
        }
        if (size >= PB && size < EB) {
            return Integer.toString((int) (size >> 50))
                    .concat(" ").concat("ПБ");
        }
        // The unsigned shift keeps negative values non-negative: -1 >>> 60 gives 15, so it prints
        // "15 ЭБ".
        return Integer.toString((int) (size >>> 60))
                .concat(" ").concat("ЭБ");
    }

    public ShowMemoryStatusCommand() {
        super("память", "Использование:\n" +
                "  память\n" +
                "  память точно\n" +
                "Выводит на консоль состояние памяти.");
    }

    public void run(String[] arguments) {
        ConsoleScreen console = getConsoleScreen();
        if (console == null) {
            return;
        }
        // Precise mode needs "точно" exactly as the first argument; any other argument prints
        // rounded sizes.
        boolean precisely = arguments.length > 0 && "точно".equals(arguments[0]);
        console.print("Всего: ");
        console.print(dataSizeToString(Memory.getTotal(), precisely));
        console.print("\nСвободно: ");
        console.print(dataSizeToString(Memory.getFree(), precisely));
        console.print("\nОсвобождено: ");
        // The one-argument overload is chosen here, so the collected amount is always printed
        // rounded, whatever the argument.
        console.print(dataSizeToString(Memory.getCollected()));
        console.println();
    }
}

/*
 * Console command that prints free, collected and total memory. With the argument «точно» it
 * prints exact byte counts; otherwise each value is rounded down to the largest binary unit that
 * fits it.
 */
package malik.emulator.microedition.system.console;

import malik.emulator.microedition.system.Console;
import malik.emulator.microedition.system.ConsoleCommand;

public class MemoryConsoleCommand extends ConsoleCommand {

  /**
   * Binary unit sizes, each 1024 times the previous one, so EB is 2^60 bytes.
   */
  private static final long KB = 1024L, MB = KB << 10, GB = MB << 10,
      TB = GB << 10, PB = TB << 10, EB = PB << 10;

  /**
   * Picks the unit whose range holds size and shifts right by that unit's power of two, which
   * truncates. For example, 5,000,000 is at least MB (1,048,576) and below GB, so 5,000,000 >> 20
   * = 4 gives «4 МБ». Sizes of EB and above reach the last branch and give 0 to 7; negative sizes
   * also reach it, and the unsigned shift turns them into 8 to 15.
   */
  private static String dataSizeToString(long size) {
    return
        size >= 0 && size < KB ?
        Integer.toString( (int) size).concat(" байт") :
        size >= KB && size < MB ?
        Integer.toString( (int) (size >> 10)).concat(" КБ") :
        size >= MB && size < GB ?
        Integer.toString( (int) (size >> 20)).concat(" МБ") :
        size >= GB && size < TB ?
        Integer.toString( (int) (size >> 30)).concat(" ГБ") :
        size >= TB && size < PB ?
        Integer.toString( (int) (size >> 40)).concat(" ТБ") :
        size >= PB && size < EB ?
        Integer.toString( (int) (size >> 50)).concat(" ПБ") :
        Integer.toString( (int) (size >>> 60)).concat(" ЭБ");
  }

  public MemoryConsoleCommand() {
    super("память",
          "Использование:\n память\n память точно\nВыводит на консоль текущее состояние памяти."
          );
  }

  protected void execute(String[] arguments, Console console) {
    malik.emulator.util.StringBuilder text = new malik.emulator.util.StringBuilder();
    // Only the first argument is checked; no argument or any other word selects the rounded form.
    if (arguments.length > 0 && "точно".equals(arguments[0]))
      text.append("Свободно: ").append(Memory.getFree()).append(" байт").append(
          "\nОсвобождено: ").append(Memory.getCollected()).append(" байт").
          append("\nВсего: ").append(Memory.getTotal()).append(" байт");
    else
      text.append("Свободно: ").append(dataSizeToString(Memory.getFree())).
          append("\nОсвобождено: ").append(dataSizeToString(Memory.getCollected())
            ).append("\nВсего: ").append(dataSizeToString(Memory.getTotal()));
    console.println(text.toString());
  }
}

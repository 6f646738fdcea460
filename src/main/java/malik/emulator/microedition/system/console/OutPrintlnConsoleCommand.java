package malik.emulator.microedition.system.console;

/**
 * Выводит текст в System.out.
 * Вывод последней строки завершается переносом на новую строку.
 */
public class OutPrintlnConsoleCommand extends PrintConsoleCommand {

  /**
   * The last argument is true, so a line break follows the last string.
   */
  public OutPrintlnConsoleCommand() {
    super("выводлн",
          "Использование:\n выводлн <строка1> <строка2> … <строкаN>\n"
          +"Выводит текст в System.out.\n"
          +"Вывод последней строки завершается переносом на новую строку.",
          System.out, true);
  }
}

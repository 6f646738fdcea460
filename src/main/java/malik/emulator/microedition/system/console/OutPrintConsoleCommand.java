package malik.emulator.microedition.system.console;

/**
 * Выводит текст в System.out.
 * Вывод последней строки не завершается переносом на новую строку.
 */
public class OutPrintConsoleCommand extends PrintConsoleCommand {

  /**
   * The last argument is false, so no line break follows the last string.
   */
  public OutPrintConsoleCommand() {
    super("вывод",
          "Использование:\n вывод <строка1> <строка2> … <строкаN>\n"
          +"Выводит текст в System.out.\n"
          +"Вывод последней строки не завершается переносом на новую строку.",
          System.out, false);
  }
}

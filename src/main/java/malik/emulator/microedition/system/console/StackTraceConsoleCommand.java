/*
 * Console command that switches exception stack tracing on or off through ThrowableStackTrace and
 * then reports the resulting state.
 */
package malik.emulator.microedition.system.console;

import malik.emulator.microedition.system.Console;
import malik.emulator.microedition.system.ConsoleCommand;
import malik.emulator.util.ThrowableStackTrace;

/**
 * Включает и выключает трассировку стака в исключениях.
 */
public class StackTraceConsoleCommand extends ConsoleCommand {

  public StackTraceConsoleCommand() {
    super("трассировка",
        "Использование:"
        +"\n трассировка"
        +"\n трассировка вкл"
        +"\n трассировка выкл"
        +"\n трассировка откл"
        +"\nВключает и выключает трассировку стака в исключениях."
        +"\nОтключение трассировки позволяет повысить быстродействие приложения."
        +"\nВариант без аргументов выводит на консоль текущее состояние."
        );
  }

  protected void execute(String[] arguments, Console console) {
    if(arguments.length>0) {
      String status=arguments[0];
      // «вкл» enables tracing, while «выкл» and «откл» both disable it. Any other first argument
      // changes nothing and acts like the no-argument form, which only reports the state.
      if("вкл".equals(status))
        ThrowableStackTrace.enable();
      else if("выкл".equals(status) || "откл".equals(status))
        ThrowableStackTrace.disable();
    }
    // The state is read after any change, so the message shows the setting now in effect.
    console.println(ThrowableStackTrace.enabled()?
        "Трассировка стака включена.":"Трассировка стака отключена.");
  }
}

/*
 * Prints the running application's name from the MIDlet-Name property. When the device manager is
 * a SystemManager, it also prints the name and class of the MIDlet entry whose class matches the
 * running application. The device settings supply the property and the numbered MIDlet-N
 * attributes, and the SystemManager supplies the application instance whose class name is matched.
 */
package malik.emulator.microedition.system.console;

import malik.emulator.microedition.DeviceManager;
import malik.emulator.microedition.DeviceSettings;
import malik.emulator.microedition.system.Console;
import malik.emulator.microedition.system.ConsoleCommand;
import malik.emulator.microedition.system.SystemManager;

public class MIDletConsoleCommand extends ConsoleCommand {

  public MIDletConsoleCommand() {
    super("мидлет", "Использование:\n мидлет\n"
        + "Выводит на консоль имя класса мидлета и название текущего выполняющегося приложения.");
  }

  protected void execute(String[] arguments, Console console) {
    DeviceManager manager;
    DeviceSettings settings = (manager = DeviceManager.getInstance()).getSettings();
    malik.emulator.util.StringBuilder text = new malik.emulator.util.StringBuilder().append(
        "Название приложения: ").append(
        settings.getMIDletProperty("MIDlet-Name")).append('\n');
    // Only a SystemManager exposes the running application, so for any other manager just the
    // application name is printed.
    if (manager instanceof SystemManager)
    {
      String name, value[];
      name =  ( (SystemManager) manager).getApplicationDisplay().getApplication().
          getClass().getName();
      // Scans MIDlet-1, MIDlet-2, and so on until getMIDletAttributes returns null. For example, a
      // null for MIDlet-3 ends the scan after MIDlet-2. Entries with fewer than three values are
      // skipped; the third value is compared with the class name, and the first is printed as the
      // MIDlet name.
      for (int i = 1; ( (value = settings.getMIDletAttributes("MIDlet-".concat(Integer.
          toString(i)))) != null); i++) {
        if (value.length >= 3)
          if (name.equals(value[2])) {
            text.append("Название мидлета: ").append(value[0]).append('\n');
            text.append("Класс мидлета: ").append(name).append('\n');
            break;
          }
      }
    }
    console.print(text.toString());
  }
}

/*
 * Console command that saves the MIDlet properties held in the device settings on a separate
 * thread named «сохранить», then prints a confirmation to the console.
 */
package malik.emulator.microedition.system.console;

import malik.emulator.microedition.DeviceManager;
import malik.emulator.microedition.system.Console;
import malik.emulator.microedition.system.ConsoleCommand;

/**
 * Сохраняет настройки приложения.
 */
public class SaveSettingsConsoleCommand extends ConsoleCommand {

  public SaveSettingsConsoleCommand() {
    super("сохранить", "Использование:\n сохранить\nСохраняет настройки приложения.");
  }

  protected void execute(String[] arguments,final Console console) {
    // execute returns before saving finishes. The confirmation is printed only after
    // saveMIDletProperties returns, and not at all if it throws.
    new Thread("сохранить") {
      @Override
      public void run() {
        DeviceManager.getInstance().getSettings().saveMIDletProperties();
        console.println("\nНастройки сохранены.");
      }
    }.start();
  }
}

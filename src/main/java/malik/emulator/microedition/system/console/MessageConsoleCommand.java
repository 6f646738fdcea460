package malik.emulator.microedition.system.console;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import malik.emulator.microedition.system.Console;
import malik.emulator.microedition.system.ConsoleCommand;

/**
 * Посылает сообщения на средства обмена сообщениями.
 */
public class MessageConsoleCommand extends ConsoleCommand {

  public MessageConsoleCommand() {
    super("смс", "Использование:"
               +"\n смс <текст сообщения>"
               +"\n смс <порт> <текст сообщения>"
               +"\nВариант с одним аргументом посылает сообщение на "
               +"порт 1200, то есть в консоль J2ME."
               +"\nВариант с двумя аргументами посылает сообщение на "
                                +"указанный порт."
               +"\nНомер порта – целое число от 0 до 65535."
                                +"\nЕсли приложение ожидает сообщение на заданный порт, "
                                +"то приложение получит текстовое "
                                +"сообщение.");
  }

  protected void execute(String[] arguments, Console console) {
    String address, text;
    int len;
    // With two or more arguments the first is the port and the second the text; arguments past the
    // second are ignored, and the port string is not checked here.
    if((len=arguments.length)>=2) {
      address="sms://:".concat(arguments[0]);
      text=arguments[1];
    }
    else if(len==1) {
      address="sms://:1200";
      text=arguments[0];
    }
    else {
      console.println("Команде «смс» требуется хотя бы один аргумент.");
      return;
    }
    try {
      MessageConnection connection;
      // The destination travels in the message address built above, not in the URL used to open
      // the connection.
      connection=(MessageConnection)Connector.open("sms://");
      try {
        TextMessage message;
        message=(TextMessage)connection.newMessage("text", address);
        message.setPayloadText(text);
        connection.send(message);
      } finally {
        // Runs whether newMessage, setPayloadText or send succeeds or throws, so the connection is
        // always released once opened.
        connection.close();
      }
    } catch(Exception e) {
      // Any failure, including a failed cast or open, goes to printRealStackTrace rather than to
      // the console.
      e.printRealStackTrace();
    }
  }
}

/*
 * Configures PrintlnCommand to write to System.out, passing the command word and its usage text.
 * According to that text, each argument is printed on its own line and a final line break follows.
 */
package malik.emulator.midp.console;

public class SystemOutPrintlnCommand extends PrintlnCommand {
    
    public SystemOutPrintlnCommand() {
        super(System.out, 
                "выводлн",
                "Использование:\n" +
                "  выводлн\n" +
                "  выводлн <текст>\n" +
                "  выводлн <текст 1> <текст 2> … <текст n>\n" +
                "Вывод (печать) текста в поток System.out. Если указано несколько аргументов, то каждый из них печатается " +
                "на отдельной строке. Перенос на новую строку в конце печатается."
        );
    }
    
}

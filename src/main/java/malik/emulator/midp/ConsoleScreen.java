package malik.emulator.midp;

import malik.emulator.io.PrintListener;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomDisplayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.TextInput;
import javax.microedition.lcdui.Ticker;

import malik.emulator.i18n.Helper;
import malik.emulator.util.Array;

/**
 * Консольный экран для вывода текстовой информации с консоли и ввода данных с клавиатуры.
 */
public class ConsoleScreen extends CustomDisplayable implements PrintListener {
    // <editor-fold defaultstate="collapsed" desc="constants">
    public static final int DEFAULT_MAXIMUM_LINES = 200;
    public static final int DEFAULT_BACKGROUND_COLOR = 0x000000;
    public static final int DEFAULT_TITLE_COLOR = 0xC0D0C0;
    public static final int DEFAULT_OUTPUT_COLOR = 0xC0C0C0;
    public static final int DEFAULT_INPUT_COLOR = 0xFFFFFF;
    public static final Font DEFAULT_OUTPUT_FONT =
                        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font DEFAULT_INPUT_FONT = DEFAULT_OUTPUT_FONT;
    public static final Command BACK_COMMAND =
                          new Command("Назад", Command.BACK, 0);
    private static final char SPACE = ' ';
    private static final Command[] COMMANDS = {
        new Command("Выполнить", Command.OK, 0), BACK_COMMAND,
    };
    private static final Command RUN_COMMAND = COMMANDS[0];
    private static final String GREETING = "Команда: ";
    // </editor-fold>
    /**
     * Команда справки: выводит список доступных команд или справку по указанной команде.
     */
    private static final class HelpCommand extends ConsoleCommand {
        HelpCommand() {
            super("?",
            "Использование:\n"+
            "  ?\n"+
            "  ? <команда>\n"+
            "Без аргументов – получение списка доступных команд, с аргументом – получение справки по команде, указанной в аргументе.");
        }
        // <editor-fold defaultstate="collapsed" desc="methods">
        public void run(String[] args) {
            ConsoleScreen consoleScreen = getConsoleScreen();
            if (consoleScreen == null) return;
            if (args.length <= 0) {
                consoleScreen.print("Список доступных команд:\n");
                ConsoleCommand h, commands[] = consoleScreen.consoleCommands;
                for(int i = 0, len = consoleScreen.consoleCommandsCount; i < len; i++)
                    if (!(h = commands[i]).isHide())
                        consoleScreen.print("  "+h.getName()+'\n');
                consoleScreen.print("Попробуйте так же\n"+
                                    "  ? <команда>\n"+
                                    "для получения справки по конкретной команде.\n");
                consoleScreen.printHelp();
            }else{
                String name = args[0];
                ConsoleCommand h = consoleScreen.getConsoleCommand(name);
                if (h == null || h.isHide())
                    consoleScreen.print("Неизвестная команда "+name+'\n');
                else{
                    consoleScreen.print(h.getHelp());
                    consoleScreen.println();
                }
            }
        }
        // </editor-fold>
    }
    // <editor-fold defaultstate="collapsed" desc="static helpers">
    private static String toString(final char[] chars, final int offset, int length) {
        char[] ch = new char[length];
        Array.copy(chars, offset, ch, 0, length);
        for(int c, i = 0; i < length-1; i++) // Обработка Escape-последовательностей
            if (ch[i] == '\\' && ((c = ch[i+1]) == '\"' || c == 'n' || c == '\\')) {
                Array.copy(ch, i+1, ch, i, length--- i- 1);
                if (c == 'n') ch[i] = '\n';
            }
        return new String(ch, 0, length);
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="fields">
    private int backgroundColor, titleColor, inputColor, inputTop,
                outputColor, outputLinesCount, outputFirstLineIndex,
                lastCommandIndex, lastCommandsCount, consoleCommandsCount;
    private Reference reference;
    private String[] lastCommands;
    private ConsoleCommand[] consoleCommands;
    private TextOutputMultilinedColor output;
    private TextInput input;
    private Font inputFont, outputFont;
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="creating">
    public ConsoleScreen(String title, CommandListener commandListener) {
        this(false, title, commandListener, DEFAULT_MAXIMUM_LINES, 
                DEFAULT_BACKGROUND_COLOR, DEFAULT_TITLE_COLOR, DEFAULT_OUTPUT_COLOR,
                DEFAULT_OUTPUT_FONT, DEFAULT_INPUT_COLOR, DEFAULT_INPUT_FONT);
    }
    public ConsoleScreen(boolean fullScreenMode, String title, CommandListener commandListener,
                         int maximumLines, int backgroundColor, int titleColor, int outputColor,
                         Font outputFont, int inputColor, Font inputFont) {
        super(fullScreenMode, title, null, COMMANDS, null, commandListener);
        int canvasHeight = super.getHeight();
        if (inputFont == null) inputFont = DEFAULT_INPUT_FONT;
        int inputFontHeight = inputFont.getHeight();
        if (outputFont == null) outputFont = DEFAULT_OUTPUT_FONT;
        int outputFontHeight = outputFont.getHeight();
        maximumLines = (maximumLines < 10)? 10 : (maximumLines > 1000)? 1000 : maximumLines;
        this.backgroundColor = backgroundColor;
        this.titleColor = titleColor;
        this.inputColor = inputColor;
        this.inputTop = canvasHeight - inputFontHeight - 1;
        this.outputColor = outputColor;
        this.outputLinesCount = inputTop/outputFontHeight;
        consoleCommandsCount = 1;
        lastCommands = new String[50];
        ConsoleCommand h = new HelpCommand();
        (consoleCommands = new ConsoleCommand[9])[0] = h;
        output = new TextOutputMultilinedColor(1024, maximumLines, outputColor);
        input = new TextInput(null, 1000, TextField.ANY, 1000);
        this.inputFont = inputFont;
        this.outputFont = outputFont;
        reference = new WeakReference(this);
        h.setConsoleScreen(reference);
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Canvas settings">
    /**
     * Не поддерживается. Генерирует исключение {@link java.lang.IllegalStateException}.
     */
    public void addCommand(Command command) {
        throw new IllegalStateException("ConsoleScreen.addCommand: консольный экран не "+
                                                                 "поддерживает дополнительные команды.");
    }
    /**
     * Не поддерживается. Генерирует исключение {@link java.lang.IllegalStateException}.
     */
    public void setDefaultCommand(Command command) {
        throw new IllegalStateException("ConsoleScreen.setDefaultCommand: консольный экран не "+
                                                                 "поддерживает дополнительные команды.");
    }
    /**
     * Не поддерживается. Генерирует исключение {@link java.lang.IllegalStateException}.
     */
    public void setTicker(Ticker ticker) {
        throw new IllegalStateException("ConsoleScreen.setTicker: консольный экран не "+
                                                                 "поддерживает бегущие строки.");
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="PrintListener">
    public void write(byte[] b, int off, int len) {
        TextOutputMultilinedColor output = this.output;
        synchronized(output) {
            char[] chars;
            output.append(chars = Helper.byteToCharArray(b, off, len), 0, chars.length);
            checkLength(output);
        }
        repaint(4);
    }
    public void print(char ch) {
        TextOutputMultilinedColor output = this.output;
        synchronized(output) {
            output.append(String.valueOf(ch));
            checkLength(output);
        }
        repaint(4);
    }
    public void print(char[] p) {
        TextOutputMultilinedColor output = this.output;
        synchronized(output) {
            output.append(p, 0, (p != null)? p.length : 0);
            checkLength(output);
        }
        repaint(4);
    }
    public void print(String s) {
        TextOutputMultilinedColor output = this.output;
        synchronized(output) {
            output.append(s);
            checkLength(output);
        }
        repaint(4);
    }
    public void println() {
        TextOutputMultilinedColor output = this.output;
        synchronized(output) {
            output.append(String.valueOf('\n'));
            checkLength(output);
        }
        repaint(4);
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="other functions">
    public void printHelp() {
        print("Регистр команд и аргументов учитывается. Аргументы пишутся через пробел, в них "+
                "допустимы так называемые escape-последовательности \\\\, \\\", \\n"+
                "; аргументы можно заключать в кавычки (\"…\"), если внутри них "+
                "содержатся пробелы.\n"+
                "Стрелками ↑ и ↓ можно прокручивать текст консоли, "+
                "стрелками ← и → можно прокручивать последние набранные команды,\n"+
                "Enter – выполнить набранную команду,\n"+
                "Esc – выход из консоли.\n");
    }
    public void clear() {
        TextOutputMultilinedColor output = this.output;
        synchronized(output) {
            output.setColor(outputColor);
            output.clear();
            output.split(outputFont, super.getWidth());
            scrollToLastLine();
            repaint(4);
        }
    }
    public void setColor(final int color) {
        TextOutputMultilinedColor output = this.output;
        synchronized(output) {
            output.setColor(color);
        }
    }
    public void setBackgroundColor(final int color) {
        backgroundColor = color;
        repaint();
    }
    public void setTitleColor(final int color) {
        titleColor = color;
        repaint(1);
    }
    public void setOutputColor(final int color) {
        outputColor = color;
    }
    public void setInputColor(final int color) {
        inputColor = color;
        repaint(4);
    }
    public void setOutputFont(Font font) {
        outputFont = (font != null)? font : DEFAULT_OUTPUT_FONT;
        super.setEventSizeChanged();
        repaint(4);
    }
    public void setInputFont(Font font) {
        inputFont = (font != null)? font : DEFAULT_INPUT_FONT;
        super.setEventSizeChanged();
        repaint(4);
    }
    public void addConsoleCommand(ConsoleCommand command) {
        if (command == null)
            throw new NullPointerException("ConsoleScreen.addConsoleCommand: параметр "+
                                                       "command равен нулевой ссылке.");
        if (command.getConsoleScreen() != null)
            throw new IllegalArgumentException("ConsoleScreen.addConsoleCommand: параметр "+
                                                       "command уже принадлежит консоли.");
        ConsoleCommand c[];
        Object m = super.getMonitor();
        synchronized(m) {
            int len;
            if ((len = consoleCommandsCount) == (c = consoleCommands).length)
                Array.copy(c, 0, c = (consoleCommands = new ConsoleCommand[(len << 1) - 1]), 0, len);
            c[len++] = command;
            consoleCommandsCount = len;
            command.setConsoleScreen(reference);
        }
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="getters">
    public int getBackgroundColor() {
        return backgroundColor;
    }
    public int getTitleColor() {
        return titleColor;
    }
    public int getOutputColor() {
        return outputColor;
    }
    public int getInputColor() {
        return inputColor;
    }
    public Font getOutputFont() {
        return outputFont;
    }
    public Font getInputFont() {
        return inputFont;
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="painting">
    protected void paint(Graphics graphics) {
        final Font inputFont = this.inputFont;
        final Font outputFont = this.outputFont;
        final TextInput input = this.input;
        graphics.setFont(outputFont);
        TextOutputMultilinedColor output = this.output;
        synchronized(output) {
            if (output.getLineStart(output.getLinesCount()) < output.getLength()) {
                output.split(outputFont, super.getWidth());
                output.deleteStartLines();
                scrollToLastLine();
            }
            int linesCount, outputFirstLineIndex;
            if ((linesCount = output.getLinesCount()) > 0 && linesCount > (outputFirstLineIndex = this.outputFirstLineIndex))
                output.paintLines(graphics, 0 , 0, outputFirstLineIndex,
                        Math.min(linesCount-outputFirstLineIndex, outputLinesCount));
        }
        graphics.setFont(inputFont);
        graphics.setColor(inputColor);
        int inputTop = this.inputTop,
            canvasWidth = super.getWidth();
        graphics.drawLine(0, inputTop, canvasWidth -1, inputTop++);
        graphics.drawString(GREETING, 0, inputTop, Graphics.TOP|Graphics.LEFT);
        int commandLeft = inputFont.stringWidth(GREETING),
            commandLen = input.getLength();
        char[] commandChars = input.getChars();
        if (commandLen < commandChars.length) commandChars[commandLen++] = '_';
        graphics.clipRect(commandLeft, inputTop,
                          canvasWidth - commandLeft, super.getHeight() - inputTop);
        graphics.drawChars(commandChars, 0, commandLen, Math.min(commandLeft,
                canvasWidth - inputFont.charsWidth(commandChars, 0, commandLen)),
                inputTop, Graphics.TOP|Graphics.LEFT);
    }
    protected void paintTitle(Graphics graphics, int width, int height, String title) {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, width--, --height);
        graphics.setColor(titleColor);
        graphics.drawLine(0, height, width, height);
        graphics.drawString(title, 1, 2, Graphics.TOP|Graphics.LEFT);
    }
    protected void paintClient(Graphics graphics, int width, int height,
                               int clipX, int clipY, int clipWidth, int clipHeight) {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, width, height);
        final Graphics clientGraphics = super.getClientGraphics();
        clientGraphics.reset();
        clientGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        paint(clientGraphics);
    }
    protected void paintCommands(Graphics graphics, int width, int height,
                                 Command[] commands, int pressedCommandIndex,
                                 Font defaultCommandFont) {
        int left1 = width/3, left2 = width - left1;
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(inputColor);
        paintCommand(graphics, 0, 0, left1, height,
                commands[0], false, pressedCommandIndex == 0);
        paintCommand(graphics, left2, 0, width-left2, height,
                commands[2], false, pressedCommandIndex == 2);
        graphics.setFont(defaultCommandFont);
        paintCommand(graphics, left1, 0, left2-left1, height,
                commands[1], true, pressedCommandIndex == 1);
    }
    protected void paintCommand(final Graphics graphics,
                                int left, int top, int width, int height,
                                Command command, boolean defaultCommand,
                                boolean pressedCommand) {
        if (command != null) {
            graphics.drawRoundRect(left, top, width - 1, height - 1, 2, 2);
            graphics.drawString(command.getTruncatedLabel(graphics.getFont(), width - 4),
                    left + width/2 + (pressedCommand?1:0), top + (pressedCommand?3:2) + (defaultCommand?-1:1),
                    Graphics.TOP|Graphics.HCENTER);
        }
    }
    protected void onSizeChanged(int width, int height) {
        inputTop = height - inputFont.getHeight() - 1;
        outputLinesCount = inputTop/outputFont.getHeight();
        super.onSizeChanged(width, height);
    }
    protected void onKeyPressed(int keyCode, int gameAction) {
        if (!super.keyHandling(keyCode)) 
            switch(keyCode) {
                case 38: // стрелка вверх
                     if (outputFirstLineIndex > 0) {
                         outputFirstLineIndex--;
                         repaint(4);
                     }
                     break;
                case 40: // стрелка вниз
                     if (outputFirstLineIndex < output.getLinesCount() - outputLinesCount) {
                         outputFirstLineIndex++;
                         repaint(4);
                     }
                     break;
                case 37: // стрелка влево
                    {
                        int verge = lastCommandsCount + 1;
                        lastCommandIndex = (lastCommandIndex + verge - 1)%verge;
                        final TextInput input = this.input;
                        input.setString(lastCommands[lastCommandIndex]);
                        input.setCaretPosition(input.getLength());
                        repaint(4);
                    }
                    break;
                case 39: // стрелка вправо
                    {
                        int verge = lastCommandsCount + 1;
                        lastCommandIndex = (lastCommandIndex + 1)%verge;
                        final TextInput input = this.input;
                        input.setString(lastCommands[lastCommandIndex]);
                        input.setCaretPosition(input.getLength());
                        repaint(4);
                    }
                    break;
                default:
                    {
                        final TextInput input = this.input;
                        input.keyPressed(keyCode, gameAction);
                        if (input.isChanged()) repaint(4);
                    }
            }
        else super.onKeyPressed(keyCode, gameAction);
    }
    protected void onKeyRepeated(int keyCode, int gameAction) {
        if (!super.keyHandling(keyCode)) 
            switch(keyCode) {
                case 38: // стрелка вверх
                     if (outputFirstLineIndex > 0) {
                         outputFirstLineIndex--;
                         repaint(4);
                     }
                     break;
                case 40: // стрелка вниз
                     if (outputFirstLineIndex < output.getLinesCount() - outputLinesCount) {
                         outputFirstLineIndex++;
                         repaint(4);
                     }
                     break;
                default:
                    {
                        final TextInput input = this.input;
                        input.keyPressed(keyCode, gameAction);
                        if (input.isChanged()) repaint(4);
                    }
            }
        else super.onKeyRepeated(keyCode, gameAction);
    }
    protected void onKeyReleased(int keyCode) {
        switch(keyCode) {
            case 13: // Enter
                if (!super.keyHandling(keyCode))
                    super.setEventCommandAction(RUN_COMMAND);
                else super.onKeyReleased(keyCode);
                break;
            case 16:
            case 160:
            case 161: // клавиши Shift
                this.input.keyReleased(keyCode);
                break;
            case 27: // Esc
                if (!super.keyHandling(keyCode))
                    super.setEventCommandAction(BACK_COMMAND);
                else super.onKeyReleased(keyCode);
                break;
            default:
                super.onKeyReleased(keyCode);
        }
    }
    protected void onCommandAction(Command command) {
        if (command == RUN_COMMAND) runCommand();
        else super.onCommandAction(command);
    }
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="private functions">
    private void runCommand() {
        int commandLen = -1, commandBegin = -1, len, i;
        TextInput input = this.input;
        len = input.getLength();
        char commandChars[] = input.getChars();
        char ch, ch1;
        // Поиск имени команды; commandLen – начало аргументов
        for(i = 0; i <= len; i++) {
            ch = (i < len)? commandChars[i] : '\u0000';
            if (ch > SPACE && (i <= 0 || commandChars[i-1] <= SPACE)) commandBegin = i;
            if (i > 0 && ch <= SPACE && commandChars[i-1] > SPACE) {
                commandLen = i + 1;
                break;
            }
        }
        if (commandBegin < 0 || commandLen < 0) return;
        String name = new String(commandChars, commandBegin, commandLen - commandBegin - 1);
        int c = 0;
        boolean await = false, quote;
        ch1 = commandChars[commandLen - 1];
        // Подсчёт аргументов
        for(i = commandLen; i <= len; i++) {
            ch = (i < len)? commandChars[i] : '\u0000';
            if (quote = ch == '\"' && ch1 != '\\') {
                await = !await;
                ch = SPACE;
            }
            if (quote? !await : await? i == len : ch <= SPACE && ch1 > SPACE) c++;
            ch1 = ch;
        }
        String args[] = new String[c];
        c = 0;
        await = false;
        ch1 = commandChars[commandLen - 1];
        // Выделение аргументов
        for(i = commandLen; i <= len; i++) {
            ch = (i < len)? commandChars[i] : '\u0000';
            if (quote = ch == '\"' && ch1 != '\\') {
                await = !await;
                ch = SPACE;
            }
            if (quote? await : !await && ch > SPACE && ch1 <= SPACE)
                commandBegin = quote? i + 1 : i;
            if (quote? !await : await? i == len : ch <= SPACE && ch1 > SPACE)
                args[c++] = toString(commandChars, commandBegin, i - commandBegin);
            ch1 = ch;
        }
        if (c < args.length) return;
        addLastCommand(String.valueOf(commandChars, 0, len).intern());
        input.clear();
        setColor(inputColor);
        print(GREETING+String.valueOf(commandChars, 0, len)+'\n');
        serviceRepaints();
        setColor(outputColor);
        ConsoleCommand command = getConsoleCommand(name);
        if (command == null) {
            print("Неизвестная команда "+name+'\n');
            return;
        }
        repaint(4);
        command.run(args);
    }
    private void addLastCommand(String lastCommand) {
        String h[];
        int len = lastCommandsCount;
        if (len == (h = lastCommands).length - 1)
            Array.copy(h, 1, h, 0, len-- - 1);
        h[len++] = lastCommand;
        lastCommandIndex = len;
        lastCommandsCount = len;
    }
    private void scrollToLastLine() {
        outputFirstLineIndex = Math.max(output.getLinesCount() - outputLinesCount, 0);
    }
    private void checkLength(TextOutputMultilinedColor output) {
        if (output.getLength() >= 25000) {
            output.split(outputFont, super.getWidth());
            output.deleteStartLines();
            scrollToLastLine();
        }
    }
    private ConsoleCommand getConsoleCommand(String name) {
        final ConsoleCommand[] commands = this.consoleCommands;
        ConsoleCommand command = null;
        for(int len = consoleCommandsCount; len-- > 0 && !name.equals((command = commands[len]).getName()); )
            command = null;
        return command;
    }
    // </editor-fold>
}

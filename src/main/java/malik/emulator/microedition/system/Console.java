/*
 * Implements a text console screen: a fixed grid of character rows with a 16-bit color per cell, a
 * one-line command input at the bottom, and a three-slot command panel. Text from print/println
 * and from commands goes through write, which splits it at CR/LF and at the 128-column limit into
 * rows, and shifts the whole grid up once all 512 rows are used; paintClient reads the same arrays
 * back. Triggering EXECUTE runs executeEnteredCommand, which separates the command name from its
 * space-separated, quoted or escaped arguments, records the line in history, echoes it and
 * dispatches to the ConsoleCommand registered under that name. The grid, row sizes, current row
 * and command table are guarded by one monitor, the input builder object. Scroll offsets follow
 * the newest row unless a pointer press in the text area has set focused to 0.
 */
package malik.emulator.microedition.system;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomBackgroundScreen;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Ticker;

import malik.emulator.application.KeyboardEvent;
import malik.emulator.application.PointerEvent;
import malik.emulator.media.graphics.SystemFont;
import malik.emulator.microedition.DeviceManager;
import malik.emulator.microedition.DeviceSettings;
import malik.emulator.microedition.lcdui.InputStringBuilder;
import malik.emulator.microedition.lcdui.MultilinedStringBuilder;
import malik.emulator.microedition.system.console.ErrConsoleOutputStream;
import malik.emulator.microedition.system.console.StdConsoleOutputStream;
import malik.emulator.util.Array;

/**
 * Supplies its own background, ticker, title, client and panel painting hooks, so all drawing uses
 * the dark BACK_COLOR scheme instead of the base look.
 */
public final class Console extends CustomBackgroundScreen {
    
    private static final char SPACE = ' ';
    
    /**
     * Grid geometry: cell (row, column) lives at row * COLS + column in chars and attrs, so each
     * array holds 128 * 512 = 65536 cells.
     */
    private static final int COLS = 128;
    private static final int ROWS = 512;
    /**
     * All colors here are 0xRRGGBB values passed to Graphics.setColor.
     */
    private static final int BACK_COLOR = 0x101010;
    private static final int TITLE_COLOR = 0xC0D0C0;
    private static final int PANEL_COLOR = 0xFFFFFF;
    private static final int TICKER_COLOR = 0x809080;
    
    /**
     * Used by print and println when no color is given; stored per cell as RGB565, so it is drawn
     * back as a slightly different shade (see paintClient).
     */
    public static final int DEFAULT_COLOR = 0xC0C0C0;
    
    /**
     * Priority Integer.MIN_VALUE is the highest MIDP priority; both commands are placed first in
     * getMyOwnedCommands and handled directly by the internal listener.
     */
    static final Command BACK = new Command("Назад", Command.BACK, Integer.MIN_VALUE);
    static final Command EXECUTE = new Command("Выполнить", Command.OK, Integer.MIN_VALUE);
    
    /**
     * With an argument it prints that command's help text; a hidden command is reported as
     * unknown, so hidden commands never show up through help.
     */
    private static final ConsoleCommand HELP_COMMAND = new ConsoleCommand("?",
            "Использование:\n"
            +" ?\n"
            +" ? <команда>\n"
            +"Вариант без аргумента выдаст общую справку по консоли.\n"
            +"Вариант с аргументом выдаст справку по команде, указанной в аргументе.") {
        protected void execute(String[] arguments, Console console) {
            if (arguments.length > 0) {
                String name = arguments[0];
                ConsoleCommand consoleCommand;
                // getConsoleCommand searches from the newest entry, so a later command registered
                // under the same name is the one described.
                if (((consoleCommand = console.getConsoleCommand(name)) == null) || consoleCommand.hidden) {
                    console.println("Неизвестная команда: "+name);
                }
                else {
                    console.println(consoleCommand.help);
                }
            }
            else {
                console.printHelp();
            }
        }
    };
    
    /**
     * Built-in command that only calls clear; it takes no arguments and ignores any given.
     */
    private static final ConsoleCommand CLEAR_COMMAND = new ConsoleCommand("очистить",
            "Использование:\n"
            +" очистить\n"
            +"Очищает консоль от текста.") {
        protected void execute(String[] arguments, Console console) {
            console.clear();
        }
    };
    
    /**
     * Recomputed on every keyboard event and read by pointer wheel scrolling to choose horizontal
     * instead of vertical movement; showNotify resets it so a value from before the screen was
     * shown is not reused.
     */
    private boolean shiftPressed;
    /**
     * size is the number of used history slots; index is the history cursor from 0 to size, where
     * size stands for a blank input line.
     */
    private int size, index;
    /**
     * count is the number of registered commands in commands; lines is the index of the row being
     * written, so rows 0..lines hold text.
     */
    private int count, lines;
    /**
     * 0 after a pointer press in the text area, -1 otherwise; while it is 0, updateScrollVert does
     * not snap the view to the bottom.
     */
    private int focused;
    /**
     * Pixel offsets of the text area; scroll clamps both to zero or more, and the vertical one to
     * the last row's bound.
     */
    private int scrollHorz, scrollVert;
    private final int lineHeight;
    /**
     * Scratch copy of the input line, as long as the input builder's 4096-char capacity, shared by
     * painting, hit testing and command parsing.
     */
    private final char[] buffer;
    private final char[] chars;
    private final short[] attrs;
    /**
     * Number of used characters in each row; chars and attrs beyond that length are ignored when
     * drawing.
     */
    private final short[] sizes;
    /**
     * Command history, newest last; addToHistory drops the oldest entry once all 100 slots are
     * used.
     */
    private final String[] history;
    private ConsoleCommand[] commands;
    private final InputStringBuilder entered;
    private final Font font;
    /**
     * External listener set through setCommandListener; receives only commands the internal
     * listener does not handle.
     */
    CommandListener listener;
    final SystemManager manager;
    /**
     * The same object as entered; every read or write of the grid, sizes, lines and the command
     * table happens inside synchronized blocks on it.
     */
    private final Object monitor;
    
    /**
     * Counts how many consecutive cells from begin share the attribute at begin; the run may
     * continue past the row end, so callers clip it. Attributes A, A, B from begin give 2.
     */
    private static int getLength(short[] attrs, int begin) {
        int length, limit = attrs.length;
        int attr = attrs[begin++];
        length = 1;
        while (begin < limit && attrs[begin++] == attr) {
            length++;
        }
        return length;
    }
    
    /**
     * Возвращает индекс первого символа '\r' или '\n', начиная с beginIndex, или end, если таких нет.
     */
    private static int getLineEndIndex(String string, int beginIndex, int end) {
        // Both searches start at beginIndex and the smaller hit wins, so "a\r\nb" from 0 gives 1;
        // a string without CR or LF gives end.
        int rIndex, nIndex;
        rIndex = string.indexOf('\r', beginIndex);
        nIndex = string.indexOf('\n', beginIndex);
        return (rIndex >= 0) ? ((nIndex >= 0) ? ((rIndex >= nIndex) ? nIndex : rIndex) : rIndex) : ((nIndex >= 0) ? nIndex : end);
    }
    
    /**
     * Copies srcLen chars and resolves \", \\ and \n in place, scanning forward from the
     * first char. Each match shifts the tail left one place and shortens the result: a\"b
     * (4 chars) becomes a"b.
     */
    private static String toString(char[] src, int srcPos, int srcLen) {
        char[] str;
        Array.copy(src, srcPos, str = new char[srcLen], 0, srcLen);
        // здесь - преобразование управляющих последовательностей
        for (int i = 0; i < srcLen - 1; i++) {
            char ch;
            if (str[i] == '\\') {
                if (((ch = str[i+1]) == '"') || (ch == '\\') || (ch == 'n')) {
                    // The post-decrement uses the old length for the copy count, then shortens the
                    // result by one.
                    Array.copy(str, i+1, str, i, srcLen-- - i - 1);
                    if (ch == 'n') {
                        str[i] = '\n';
                    }
                }
            }
        }
        return new String(str, 0, srcLen);
    }

    /**
     * count starts at 2 for the help and clear commands, and the table gets room for 7 before it
     * first grows.
     */
    Console(String title, Ticker ticker, boolean fullScreen, SystemManager manager) {
        super(title, ticker, fullScreen);
        
        Font font;
        SystemFont systemFont;
        // If looking up the "Console" system font returns the default font, the plain small system
        // font is used; otherwise that system font backs the small system face.
        if ((systemFont = SystemFont.get("Console")) == SystemFont.getDefault()) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        else {
            font = Font.getFont(systemFont, Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        
        this.count = 2;
        this.focused = -1;
        // Row positions are always row * lineHeight, so scrolling and hit tests depend on this
        // staying fixed.
        this.lineHeight = font.getHeight();
        this.buffer = new char[4096];
        this.chars = new char[COLS * ROWS];
        this.attrs = new short[COLS * ROWS];
        this.sizes = new short[ROWS];
        this.history = new String[100];
        this.commands = new ConsoleCommand[count + 5];
        this.entered = new InputStringBuilder(null, 4096, 0);
        this.font = font;
        this.manager = manager;
        // The input builder doubles as the lock, so writers and the painter synchronize on one
        // object.
        this.monitor = entered;
        
        commands[0] = HELP_COMMAND;
        commands[1] = CLEAR_COMMAND;
        
        InputStringBuilder.AdditionalCapabilities commandListener;
        // The internal listener is installed through super.setCommandListener, because this
        // class's own setCommandListener only records the external one.
        super.setCommandListener((commandListener = entered.new AdditionalCapabilities(false, entered) {
            public void commandAction(Command command, Displayable displayable) {
                Console parent = Console.this;
                // BACK returns to the application display and EXECUTE runs the typed line; neither
                // reaches the external listener.
                if (command == BACK) {
                    parent.manager.switchToApplicationDisplay();
                }
                else if (command == EXECUTE) {
                    parent.executeEnteredCommand();
                }
                else if (super.isMyOwnedCommand(command) || (displayable != parent)) {
                    super.commandAction(command, displayable);
                    if (super.parentBuilder().isModified()) {
                        parent.requestPaint();
                    }
                }
                else if (parent.listener != null) {
                    parent.listener.commandAction(command, displayable);
                }
            }
            // Prepends BACK and EXECUTE to whatever the builder owns: one builder command gives a
            // 3-element array with BACK at 0 and EXECUTE at 1.
            public Command[] getMyOwnedCommands() {
                Command[] result;
                if ((result = super.getMyOwnedCommands()) == null) {
                    return new Command[] { BACK, EXECUTE };
                }
                else {
                    int len = result.length;
                    Array.copy(result, 0, result = new Command[len + 2], 2, len);
                    result[0] = BACK;
                    result[1] = EXECUTE;
                    return result;
                }
            }
        }));
        
        // Adds each non-null owned command to the screen through super.addCommand.
        Command[] commands = commandListener.getMyOwnedCommands();
        for (int size = (commands == null) ? 0 : commands.length, i = 0; i < size; i++) {
            if (commands[i] != null) {
                super.addCommand(commands[i]);
            }
        }
    }
    
    @Override
    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }
    
    /**
     * When the table is full it grows to 2n + 1 (7 becomes 15); duplicate names are kept, and
     * lookup returns the last added. A null command is rejected before the lock is taken.
     */
    public void addConsoleCommand(ConsoleCommand command) {
        if (command == null) {
            throw new NullPointerException("Console.addConsoleCommand: аргумент command равен нулевой ссылке.");
        }
        synchronized (monitor) {
            ConsoleCommand[] commands;
            int count;
            if ((commands = this.commands).length == (count = this.count)) {
                Array.copy(commands, 0, commands = new ConsoleCommand[(count << 1) + 1], 0, count);
                this.commands = commands;
            }
            commands[count++] = command;
            this.count = count;
        }
    }
    
    /**
     * Очищает консоль от написанного текста.
     */
    public void clear() {
        synchronized (monitor) {
            lines = 0;
            Array.fill(sizes, 0, ROWS, (short)0);
            updateScrollVert();
        }
        repaint();
    }
    
    /**
     * Дополняет последнюю строку консоли заданным текстом.
     */
    public void print(String string) {
        // A null string is written as "null"; no row break follows, so the next write continues on
        // the same row.
        write((string == null) ? "null" : string, false, DEFAULT_COLOR);
    }
    
    /**
     * Дополняет последнюю строку консоли заданным текстом заданного цвета.
     */
    public void print(String string, int color) {
        write((string == null) ? "null" : string, false, color);
    }
    
    /**
     * Выводит строку в консоль.
     */
    public void println(String string) {
        // Same as print, but write ends with lift, so the next output starts a new row.
        write((string == null) ? "null" : string, true, DEFAULT_COLOR);
    }
    
    /**
     * Выводит строку заданным цветом в консоль.
     */
    public void println(String string, int color) {
        write((string == null) ? "null" : string, true, color);
    }

    /**
     * Bits of which and draw select areas by the heights used here: 8 ticker, 4 title, 1 panel at
     * the bottom, 2 the remaining client area; which decides the layout, draw decides what is
     * filled.
     */
    protected void paintBackground(Graphics render, int w, int h, byte which, byte draw) {
        int x = 0, y = 0, height;

        render.setColor(BACK_COLOR);
        if ((which & 8) != 0) {
            height = getTickerHeight();
            if ((draw & 8) != 0) {
                render.fillRect(x, y, w, height);
            }
            y += height;
        }
        if ((which & 4) != 0) {
            height = getTitleHeight();
            if ((draw & 4) != 0) {
                render.fillRect(x, y, w, height);
            }
            y += height;
        }
        if ((which & 1) != 0) {
            height = getPanelHeight();
            if ((draw & 1) != 0) {
                render.fillRect(x, h - height, w, height);
            }
            // After the header offsets and the panel, h is the client height between them.
            h -= y + height;
        }
        else {
            h -= y;
        }
        if ((draw & 2) != 0) {
            render.fillRect(x, y, w, h);
        }
    }
    
    protected void paintTicker(Graphics render, int width, int height, Ticker ticker) {
        render.setColor(TICKER_COLOR);
        // The ticker text is drawn at its current scroll position with its top at y 0.
        render.drawString(ticker.getDisplayedString(), ticker.getPosition(), 0, 0);
    }

    protected void paintTitle(Graphics render, int width, int height, String title) {
        int x = width - 1, y = height - 1;

        render.setColor(TITLE_COLOR);
        render.drawLine(0, 0, x, 0);
        render.drawLine(0, y, x, y);
        // Title text sits at y 2 between the top and bottom lines, which is why getTitleHeight
        // adds 4 to the font height.
        render.drawString(MultilinedStringBuilder.truncate(title, render.getFont(), width), 0, 2, 0);
    }

    /**
     * Draws the visible rows of the grid, then the input line with a separator and caret in the
     * reserved strip below.
     */
    protected void paintClient(Graphics render, int width, int height) {
        int lineHeight = this.lineHeight;
        char[] buffer = this.buffer;
        Font font = this.font;
        InputStringBuilder enteredCommand = this.entered;

        // Reserves one text line plus a 1-pixel separator at the bottom for the input line.
        height -= lineHeight + 1;
        render.setClip(0, 0, width, height);
        int scrollH, scrollV;
        render.translate(-(scrollH = scrollHorz), -(scrollV = scrollVert));

        int scrollRow, clipTop;
        // After the translation the clip starts at scrollVert, so the first row is clipTop /
        // lineHeight: with lineHeight 12 and scrollVert 30 drawing starts at row 2 at y 24, partly
        // above the view.
        int left = 0, top = (scrollRow = (clipTop = render.getClipY()) / lineHeight)*lineHeight;
        // Index of the last row that touches the clip; rows after lines are skipped by the break
        // below.
        int charIndex, rows = (clipTop + render.getClipHeight() - 1) / lineHeight;

        render.setFont(font);
        synchronized (monitor) {
            int lines = this.lines;
            char[] chars = this.chars;
            short[] attrs = this.attrs;
            short[] sizes = this.sizes;
            for (charIndex = scrollRow * COLS; scrollRow <= rows; ) {
                if (scrollRow <= lines) {
                    int xbound, charIndexBound;
                    left = 0;
                    xbound = sizes[scrollRow];
                    charIndexBound = charIndex + xbound;
                    while (charIndex < charIndexBound) {
                        int attr, len;
                        attr = attrs[charIndex];
                        // A run of equal attributes may extend into the next row, so it is cut to
                        // the cells left in this row.
                        if ((len = getLength(attrs, charIndex)) > (xbound = charIndexBound - charIndex)) {
                            len = xbound;
                        }
                        // Expands RGB565 back to 24 bits, copying top bits into the low ones; the
                        // masks also drop the sign bits of the short. 0xC618 gives 0xC60000 |
                        // 0xC300 | 0xC6 = 0xC6C3C6.
                        render.setColor(
                                ((attr & 0xF800) << 8) | ((attr & 0xE000) << 3)
                                | ((attr & 0x07E0) << 5) | ((attr & 0x0600) >> 1)
                                | ((attr & 0x001F) << 3) | ((attr & 0x001C) >> 2)
                        );
                        // Each same-colored run is drawn with one call, and left advances by its
                        // measured width.
                        render.drawChars(chars, charIndex, len, left, top, 0);
                        left += font.charsWidth(chars, charIndex, len);
                        charIndex += len;
                    }
                    charIndex = charIndexBound;
                }
                else {
                    break;
                }
                scrollRow++;
                top += lineHeight;
                // charIndex ends at the row start plus sizes[row]; adding COLS minus that size
                // lands on the start of the next row.
                charIndex += COLS - (sizes[scrollRow-1]);
            }
        }
        // Cancels the scroll translation and moves the origin to the top of the input strip.
        render.translate(scrollH, scrollV + height);
        render.setClip(0, 0, width, lineHeight + 1);
        render.setColor(PANEL_COLOR);
        render.drawLine(0, 0, width - 1, 0);
        int len, cursorPosition, offsetWidth, cursorWidth;
        enteredCommand.copy(0, len = enteredCommand.length(), buffer, 0);
        cursorPosition = enteredCommand.getCaretPosition();
        offsetWidth = font.charsWidth(buffer, 0, len);
        cursorWidth = font.charsWidth(buffer, 0, cursorPosition);
        // Keeps the caret near the middle, but when the text end would stop short of the right
        // edge, the end is aligned to it instead, and the text never starts right of x 0. Width
        // 100, text 300, caret 250 gives -201; text 60, caret 60 gives 39, clamped to 0.
        left = ((width >> 1) - cursorWidth - 1);
        if ((left + offsetWidth + 1) < width) left = width - offsetWidth - 1;
        if (left > 0) left = 0;
        render.translate(left, 1);
        render.drawChars(buffer, 0, len, 1, 0, 0);
        // Text starts at x 1, so the caret line falls just left of the character at the caret
        // position.
        render.drawLine(cursorWidth, 0, cursorWidth, lineHeight - 1);
    }

    /**
     * The width is split into thirds with the middle slot using the default-command font;
     * getPanelCommandIndex uses the same split.
     */
    protected void paintPanel(Graphics render, int width, int height, Command[] commands, int execution) {
        int middleX, rightX;
        paintCommand(render, 0, 0, middleX = width / 3, height, commands[0], false, execution == 0);
        paintCommand(render, middleX, 0, (rightX = width - middleX) - middleX, height, commands[1], true, execution == 1);
        paintCommand(render, rightX, 0, width - rightX, height, commands[2], false, execution == 2);
    }
    
    protected void showNotify() {
        shiftPressed = false;
    }

    /**
     * Keys mapped by getKeyUsedAs(38), (36), (40) and (41) are handled here and never reach the
     * input builder; any other key goes to the builder.
     */
    protected void keyboardNotify(KeyboardEvent event) {
        int key = event.getKey(), action = event.getAction();
        InputStringBuilder enteredCommand = this.entered;
        DeviceSettings deviceSettings = ((DeviceManager)manager).getSettings();
        shiftPressed = event.isKeyPressed(16)
                || event.isKeyPressed(160)
                || event.isKeyPressed(161);

        if (key == deviceSettings.getKeyUsedAs(38)) {
            findInHistory : {
                // Only actions 6 and 5 move through history; other actions break out before the
                // repaint check.
                if ((action == 6) || (action == 5)) {
                    int index, size = this.size;
                    // Steps back and wraps from 0 to size, the blank slot: with size 3 and index 3
                    // it shows history[2], and from 0 it clears the line.
                    this.index = index = (this.index <= 0) ? size : (this.index - 1);
                    enteredCommand.clear();
                    if (index < size) {
                        enteredCommand.append(history[index]);
                    }
                }
                else {
                    break findInHistory;
                }
                if (enteredCommand.isModified()) {
                    repaint();
                }
            }
            return;
        }
        
        if (key == deviceSettings.getKeyUsedAs(36)) {
            findInHistory : {
                if ((action == 6) || (action == 5)) {
                    int index, size = this.size;
                    // Steps forward and wraps from size to 0, the oldest entry; reaching size
                    // clears the line.
                    this.index = index = (this.index >= size) ? 0 : (this.index + 1);
                    enteredCommand.clear();
                    if (index < size) {
                        enteredCommand.append(history[index]);
                    }
                }
                else {
                    break findInHistory;
                }
                if (enteredCommand.isModified()) {
                    repaint();
                }
            }
            return;
        }
        
        if (key == deviceSettings.getKeyUsedAs(40)) {
            moveCaretLeft : {
                if ((action == 6) || (action == 5)) {
                    // The caret moves one place; any limit at the ends is left to
                    // InputStringBuilder.
                    enteredCommand.setCaretPosition(enteredCommand.getCaretPosition() - 1);
                } else {
                    break moveCaretLeft;
                }
                if (enteredCommand.isModified()) {
                    repaint();
                }
            }
            return;
        }
        if (key == deviceSettings.getKeyUsedAs(41)) {
            moveCaretRight : {
                if ((action == 6) || (action == 5)) {
                    enteredCommand.setCaretPosition(enteredCommand.getCaretPosition() + 1);
                }
                else {
                    break moveCaretRight;
                }
                if (enteredCommand.isModified()) {
                    repaint();
                }
            }
            return;
        }

        // Text entry and editing keys are handled by the builder; the console repaints only when
        // the builder reports a change.
        enteredCommand.keyboardEvent(event);
        if (enteredCommand.isModified()) {
            repaint();
        }
    }

    /**
     * Actions 10 and 14 cover wheel buttons and presses; action 11 ends a drag started in the text
     * area; any other action drags while focused is 0.
     */
    protected void pointerNotify(PointerEvent event) {
        int action;
        switch ((action = event.getAction())) {
            case 10 :
            case 14 : {
    pointerPressed:
                switch (event.getButton()) {
                    // Buttons 14 and 15 scroll one line vertically, or 16 pixels horizontally
                    // while shiftPressed is set.
                    case 14 : {
                        if (shiftPressed) {
                            scroll(-16, 0);
                        } else {
                            scroll(0, -lineHeight);
                        }
                        repaint();
                    } break;

                    case 15 : {
                        if (shiftPressed) {
                            scroll(16, 0);
                        } else {
                            scroll(0, lineHeight);
                        }
                        repaint();
                    } break;

                    default : {
                        // For action 14 only the wheel buttons above are handled.
                        if (action == 14) {
                            break pointerPressed;
                        }

                        int y;
                        // A press above the separator starts drag scrolling; a press below it
                        // moves the caret; a press exactly on the separator row does nothing.
                        if ((y = event.getY()) < (super.getHeight() - lineHeight - 1)) {
                            focused = 0;
                        }
                        else if (y > (super.getHeight() - lineHeight - 1)) {
                            int len, width, offsetWidth, caretWidth, offsetLeft;
                            char[] buffer = this.buffer;
                            Font font = this.font;
                            InputStringBuilder enteredCommand = this.entered;
                            // вычисляем смещение командной строки.
                            enteredCommand.copy(0, len = enteredCommand.length(), buffer, 0);
                            caretWidth = enteredCommand.getCaretPosition();
                            offsetWidth = font.charsWidth(buffer, 0, len);
                            caretWidth = font.charsWidth(buffer, 0, caretWidth);
                            // Same offset formula as paintClient, so the hit test matches what is
                            // drawn.
                            offsetLeft = (((width = super.getWidth()) >> 1) - caretWidth - 1);
                            if ((offsetLeft + offsetWidth + 1) < width) offsetLeft = width - offsetWidth - 1;
                            if (offsetLeft > 0) offsetLeft = 0;
                            
                            // определяем позицию курсора.
                            int x = event.getX() - offsetLeft;
                            int xBegin = 0, xEnd, xCaret;
                            // Finds the character cell containing x and puts the caret at its
                            // nearer edge; with 6-pixel glyphs, x 8 lies in [6, 12) and 8 - 6 <=
                            // 12 - 8 gives caret 1. An x in no cell gives len.
                            for (int i = 1; ; i++) {
                                if (i > len) {
                                    xCaret = len;
                                    break;
                                }
                                xEnd = font.charsWidth(buffer, 0, i);
                                if ((x >= xBegin) && (x < xEnd)) {
                                    xCaret = ((x - xBegin) <= (xEnd - x)) ? i - 1 : i;
                                    break;
                                }
                                xBegin = xEnd;
                            }
                            enteredCommand.setCaretPosition(xCaret);
                            if (enteredCommand.isModified()) {
                                repaint();
                            }
                        }
                    }
                }
            } break;

            case 11 : {
                if (focused == 0) {
                    focused = -1;
                    // Scrolls by the previous point minus the current one, so moving the pointer
                    // up by 10 pixels raises scrollVert by 10.
                    scroll(event.historicalX(1) - event.getX(), event.historicalY(1) - event.getY());
                    repaint();
                }
            } break;

            default : {
                if (focused == 0) {
                    scroll(event.historicalX(1) - event.getX(), event.historicalY(1) - event.getY());
                    repaint();
                }
            } break;
        }
    }
    
    /**
     * Mirrors the thirds of paintPanel: for width 100, x 0-32 gives 0, 33-66 gives 1, 67-99 gives
     * 2; points outside give -1.
     */
    protected int getPanelCommandIndex(int x, int y, int width, int height) {
        if ((x >= 0) && (x < width) && (y >= 0) && (y < height)) {
            int middleX, rightX;
            return (x < (middleX = (width / 3))) ? 0 : (x < (rightX = (width - middleX)) ? 1 : 2);
        }
        return -1;
    }

    protected int getTickerHeight() {
        // One pixel of padding below the ticker text.
        return super.getTickerFont().getHeight() + 1;
    }

    protected int getTitleHeight() {
        return super.getTitleFont().getHeight() + 4;
    }

    protected int getPanelHeight() {
        // Room for command text drawn at y 2, or 3 while pressed, inside the rounded frame.
        return super.getDefaultCommandFont().getHeight() + 5;
    }
    
    void requestPaint() {
        repaint();
    }

    /**
     * Lists every registered command not marked hidden, in registration order, then the general
     * help and color samples.
     */
    void printHelp() {
        int count = this.count;
        ConsoleCommand[] commands = this.commands;
        ConsoleCommand command;
        write("Доступные команды:", true, DEFAULT_COLOR);
        for (int i = 0; i < count; i++) {
            if (!(command = commands[i]).hidden) {
                write(" "+command.name, true, DEFAULT_COLOR);
            }
        }
        write("Команда\n"
                        +" ? <команда>\n"
                        +"выведет справку по заданной команде.\n"
                        +"Команды вводятся с учётом регистра, аргументы разделяются пробелами.\n"
                        +"Аргументы с пробелами следует заключать в кавычки \"…\".\n"
                        +"Поддерживаются escape-последовательности: \\n, \\\" и \\\\.\n"
                        +"С помощью стрелок ↑ и ↓ можно прокрутить последние набранные команды.\n"
                        +"С помощью указывающего устройства можно прокрутить текст консоли.", true, DEFAULT_COLOR);
        // The first half of each line is written in the stream's color with no row break, so the
        // sample and its explanation share one row.
        write("Этим цветом ", false, StdConsoleOutputStream.COLOR);
        write("выводится всё, что приложение выводит через System.out.", true, DEFAULT_COLOR);
        write("Этим цветом ", false, ErrConsoleOutputStream.COLOR);
        write("выводится всё, что приложение выводит через System.err.", true, DEFAULT_COLOR);
    }

    /**
     * Does nothing when the input holds no word; otherwise parses, records, echoes and runs it.
     */
    void executeEnteredCommand() {
        InputStringBuilder enteredCommand;
        int len;
        char[] buffer = this.buffer;
        // выделяем в командной строке имя команды и аргументы.
        // пробелами разделяются аргументы, которые могут быть заключены в кавычки (для включения пробелов).
        // escape-последовательности: \n, \\ и \". другие не поддерживаются.
        enteredCommand = this.entered;
        enteredCommand.copy(0, len = enteredCommand.length(), buffer, 0);
        
        int nameBegin = -1, dataBegin = -1;
        // Finds the first word: nameBegin marks its start and dataBegin is one past the whitespace
        // that ends it; the end of input counts as whitespace, so for "  ? clear" the name is "?"
        // and dataBegin is 4.
        for (int i = 0; i <= len; i++) {
            char c = (i < len) ? buffer[i] : 0;
            
            if ((c > SPACE) && ((i <= 0) || (buffer[i-1] <= SPACE))) {
                nameBegin = i;
            }
            
            if ((i > 0) && (c <= SPACE) && (buffer[i-1] > SPACE)) {
                dataBegin = i + 1;
                break;
            }
        }
        if (!((nameBegin >= 0) && (dataBegin >= 0))) {
            return;
        }
        
        int datalen = 0;
        String name = new String(buffer, nameBegin, dataBegin - nameBegin - 1);
        boolean string = false;
        // prevc starts as the separator after the name, so the first argument begins a new word.
        int prevc = buffer[dataBegin - 1];
        // Counting pass: an unescaped quote toggles quoted mode and counts as a space; an argument
        // ends at a closing quote, at the end of input inside an open quote, or where a non-space
        // is followed by a space. For ? "a b" c it counts 2.
        for (int i = dataBegin; i <= len; i++) {
            int c = (i < len) ? buffer[i] : 0;
            boolean flag;
            
            if ((flag = (c == '"') && (prevc != '\\'))) {
                string = !string;
                c = SPACE;
            }
            
            if (flag ? ( !string ) : (string ? (i == len) : ((c <= SPACE) && (prevc > SPACE)))) {
                datalen++;
            }
            
            prevc = c;
        }
        string = false;
        int dataindex = 0;
        String[] args = new String[datalen];
        prevc = buffer[dataBegin - 1];
        int argBegin = nameBegin;
        // Same rules as the counting pass, also recording where each argument starts: after an
        // opening quote, or at the first character of an unquoted word; for ? "a b" c the
        // arguments are "a b" and "c".
        for (int i = dataBegin; i <= len; i++) {
            int c = (i < len) ? buffer[i] : 0;
            boolean flag;
            
            if ((flag = (c == '"') && (prevc != '\\'))) {
                string = !string;
                c = SPACE;
            }
            
            if (flag ? string : ( !string && (c > SPACE) && (prevc <= SPACE) )) {
                argBegin = flag ? i + 1 : i;
            }
            
            if (flag ? (!string) : (string ? (i == len) : ((c <= SPACE) && (prevc > SPACE)))) {
                args[dataindex++] = toString(buffer, argBegin, i - argBegin);
            }
            
            prevc = c;
        }
        if (dataindex < datalen) {
            return;
        }
        
        ConsoleCommand consoleCommand;
        // The raw typed line is stored in history and echoed in white; serviceRepaints makes that
        // echo appear before the command's own output.
        String request = String.valueOf(buffer, 0, len).intern();
        addToHistory(request);
        enteredCommand.clear();
        write(request, true, 0xFFFFFF);
        serviceRepaints();
        // Lookup ignores the hidden flag, so hidden commands can still be run by name.
        if ((consoleCommand = getConsoleCommand(name)) == null) {
            write("Неизвестная команда: "+name, true, DEFAULT_COLOR);
        }
        else {
            consoleCommand.execute(args, this);
        }
    }
    
    /**
     * The table and count are read as one snapshot, then searched from the newest entry without
     * holding the lock.
     */
    ConsoleCommand getConsoleCommand(String name) {
        ConsoleCommand[] commands;
        int count;
        // Read together under monitor, so a growing array is never paired with the new count.
        synchronized (monitor) {
            commands = this.commands;
            count = this.count;
        }
        ConsoleCommand found = null;
        for (int i = count; i-- > 0; ) {
            if (name.equals((found = commands[i]).name)) {
                return found;
            }
        }
        return null;
    }

    /**
     * A null command leaves its slot empty; a pressed command's label shifts one pixel right and
     * down.
     */
    private void paintCommand(Graphics render, int x, int y,
            int width, int height, Command command, boolean isDefault, boolean isPressed) {
        if (command == null) {
            return;
        }

        Font font;
        int xText, yText;

        xText = x + (width >> 1) + (isPressed ? 1 : 0);
        yText = y + (isPressed ? 3 : 2);
        render.setFont(font = isDefault ? super.getDefaultCommandFont() : super.getNormalCommandFont());

        render.setColor(PANEL_COLOR);
        render.drawRoundRect(x, y, width - 1, height - 1, 2, 2);
        render.drawString(command.getTruncatedLabel(width - 4, font), xText, yText, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Sums are done in long so large deltas cannot wrap; horizontal scroll is clamped to [0,
     * Integer.MAX_VALUE], vertical to [0, bound], with the bound as in updateScrollVert.
     */
    private void scroll(int x, int y) {
        int lineHeight = this.lineHeight;
        int overscrollBound = (lines + 1) * lineHeight - (super.getHeight() - lineHeight - 1);
        long scrollHorizontal = ((long)scrollHorz) + x, scrollVertical = ((long)scrollVert) + y;
        if (overscrollBound < 0) {
            overscrollBound = 0;
        }
        scrollHorz = (scrollHorizontal < 0) ? 0 : ((scrollHorizontal > Integer.MAX_VALUE) ? Integer.MAX_VALUE : ((int)scrollHorizontal));
        scrollVert = (scrollVertical < 0) ? 0 : ((scrollVertical > overscrollBound) ? overscrollBound : ((int)scrollVertical));
    }

    /**
     * Appends text to the current row, wrapping at COLS and breaking rows at CR, LF or CRLF;
     * nextLine adds one more row break at the end.
     */
    private void write(String string, boolean nextLine, int color) {
        // Packs 0xRRGGBB into RGB565: 0xC0C0C0 becomes 0xC000 | 0x0600 | 0x0018 = 0xC618.
        short attr = (short)((((color & 0xF80000) >> 8) | ((color & 0x00FC00) >> 5) | ((color & 0x0000F8) >> 3)));
        int stringEnd;
        int stringBegin = 0, stringLength = string.length();
        synchronized (monitor) {
            int consoleLineIndex = lines;
            char[] consoleChars = chars;
            short[] consoleAttrs = attrs;
            short[] consoleSizes = sizes;
            int consoleLineLength = consoleSizes[consoleLineIndex];
            int consoleCharOffset = consoleLineIndex * COLS + consoleLineLength;
            int stringLengthLimit, substringLength;
            boolean lineBreak;
            while (stringBegin < stringLength) {
                // Columns left in the current row; a longer segment is cut here and continues on
                // the next row.
                stringLengthLimit = COLS - consoleLineLength;
                if ((stringEnd = getLineEndIndex(string, stringBegin, stringLength)) < 0) {
                    lineBreak = false;
                    if ((stringEnd - stringBegin) > stringLengthLimit) {
                        stringEnd = stringBegin + stringLengthLimit;
                    }
                }
                else {
                    // A segment that does not fit is cut without consuming a break character, so
                    // the rest starts on a fresh row.
                    if ((stringEnd - stringBegin) > stringLengthLimit) {
                        lineBreak = false;
                        stringEnd = stringBegin + stringLengthLimit;
                    }
                    else {
                        lineBreak = true;
                    }
                }
                consoleSizes[consoleLineIndex] = (short)((substringLength = stringEnd - stringBegin) + consoleLineLength);
                Array.fill(consoleAttrs, consoleCharOffset, substringLength, attr);
                string.getChars(stringBegin, stringEnd, consoleChars, consoleCharOffset);
                // A new row is started only while more text remains, so the text's last part stays
                // on the open row for the next print.
                if (stringEnd < stringLength) {
                    if ( lift(consoleLineIndex, consoleChars, consoleAttrs, consoleSizes) ) {
                        consoleLineIndex++;
                    }
                    consoleCharOffset = consoleLineIndex * COLS;
                    consoleLineLength = 0;
                }
                // Steps past the break character and, for a CRLF pair, past the LF too: "a\r\nb"
                // puts "a" and "b" on two rows, not three; at the end of the string this step just
                // ends the loop.
                if (lineBreak && ((++stringEnd < stringLength) &&
                        (string.charAt(stringEnd - 1) == '\r') &&
                        (string.charAt(stringEnd) == '\n'))) {
                    stringEnd++;
                }
                stringBegin = stringEnd;
            }
            if (nextLine) {
                lift(consoleLineIndex, consoleChars, consoleAttrs, consoleSizes);
            }
            // Runs inside the lock so the scroll target uses the new line count.
            updateScrollVert();
        }
        repaint();
    }
    
    private void updateScrollVert() {
        int vScrollUpperBound;
        if (focused < 0) {
            int lineHeight = this.lineHeight;
            if ((vScrollUpperBound = (lines + 1) * lineHeight - (super.getHeight() - lineHeight - 1)) < 0) {
                vScrollUpperBound = 0;
            }
            scrollHorz = 0;
            scrollVert = vScrollUpperBound;
        }
    }
    
    /**
     * The cursor is reset to the blank slot after the newest entry; when all slots are used, the
     * oldest entry is dropped and the rest shift down by one.
     */
    private void addToHistory(String request) {
        int len;
        String[] history = this.history;
        if ((len = size) < history.length) {
            index = len + 1;
            history[size++] = request;
        }
        else {
            index = len;
            Array.copy(history, 1, history, 0, len - 1);
            history[len - 1] = request;
        }
    }

    /**
     * Below the last row it only advances lines and returns true; on the last row it shifts chars,
     * attrs and sizes up one row, blanks the bottom row and returns false, so the caller keeps the
     * same row index.
     */
    private boolean lift(int consoleLineIndex, char[] consoleChars, short[] consoleAttrs, short[] consoleSizes) {
        if (consoleLineIndex < (ROWS - 1)) {
            lines = consoleLineIndex + 1;
            return true;
        }
        else {
            // поднимаем строки консоли.
            Array.copy(consoleChars, COLS, consoleChars, 0, (ROWS - 1) * COLS);
            Array.fill(consoleChars, (ROWS - 1) * COLS, COLS, (char)0);
            Array.copy(consoleAttrs, COLS, consoleAttrs, 0, (ROWS - 1) * COLS);
            Array.fill(consoleAttrs, (ROWS - 1) * COLS, COLS, (short)0);
            Array.copy(consoleSizes, 1, consoleSizes, 0, ROWS - 1);
            consoleSizes[ROWS - 1] = 0;
            return false;
        }
    }
    
}

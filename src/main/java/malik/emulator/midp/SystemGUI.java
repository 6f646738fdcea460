/*
 * Builds and runs the emulator's own user interface: the MIDlet list read from the descriptor, the
 * settings screens, record store management, the information screens, the console, the exit alert
 * and the error form. Getter methods create screens, commands and tickers lazily and cache them in
 * fields. A single commandAction method routes every command by comparing the source screen and
 * the command by identity. Settings screens are kept in screensOfSettings in the same order as the
 * rows of the settings list, so one row index picks both the form to refresh when it is entered
 * and the branch that applies its values. All emulator state is read and written through the
 * MIDletProxy singleton.
 */
package malik.emulator.midp;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Input;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.MIDletProxy;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import malik.emulator.application.Run;
import malik.emulator.fileformats.text.mapped.AttributableMappedTextDecoder;
import malik.emulator.io.cloud.FileInputStream;
import malik.emulator.io.j2me.VirtualSystemGUI;
import malik.emulator.media.text.RasterFont;
import malik.emulator.util.ThreadTerminationListener;
import malik.emulator.util.Array;

/**
 * Класс SystemGUI является классом, показывающим пользовательский интерфейс
 * эмулятора, в том числе и экран MIDletList.
 */
public class SystemGUI implements CommandListener, ItemCommandListener,
        ItemStateListener, VirtualSystemGUI, ThreadTerminationListener {

    /**
     * Shared by every settings form as its back and apply commands. commandAction checks these
     * before it looks at the source screen, so they behave the same from any form that carries
     * them.
     */
    public static final Command APPLY_SETTINGS_COMMAND;
    public static final Command BACK_TO_SETTINGS_COMMAND;

    static {
        // The two priorities sit at opposite ends of the int range, so these commands rank at the
        // extremes compared with any other command of the same type.
        APPLY_SETTINGS_COMMAND = new Command("Применить", Command.SCREEN, Integer.MAX_VALUE);
        BACK_TO_SETTINGS_COMMAND = new Command("Назад", Command.BACK, Integer.MIN_VALUE);
    }

    /**
     * Indices into the value array of a MIDlet-n descriptor attribute, as read by fillMIDletList:
     * name, icon resource and class name.
     */
    private static final int NAME = 0x0;

    private static final int ICON = 0x1;

    private static final int CLASS = 0x2;

    /**
     * Number of editable key codes. It matches the seven codes given to each KeyCodeSet below and
     * covers the first seven DEVICE_KEYS entries, so text field i + 1 on the key code form belongs
     * to DEVICE_KEYS[i].
     */
    private static final int SETTABLE_KEY_CODES = 0x7;

    /**
     * Count of built-in rows at the top of itemSystemSettings. Ids handed out for added settings
     * are offset by this value, so the first added row has id 0.
     */
    private static final int NATIVE_SYSTEM_SETTINGS = 0x3;

    /**
     * Host key values offered in every control choice; a choice index is an index into this array.
     * Entry 0 means the current mapping is kept: indexOfKey returns it when nothing matches, and
     * applySettingsFromScreen skips it.
     */
    private static final int[] KEYS = {
        0x0,
        0x1b,
        0x70,
        0x71,
        0x72,
        0x73,
        0x74,
        0x75,
        0x76,
        0x77,
        0x78,
        0x79,
        0x7a,
        0x7b,
        0x7c,
        0x7d,
        0x7e,
        0x7f,
        0x80,
        0x81,
        0x82,
        0x83,
        0x84,
        0x85,
        0x86,
        0x87,
        0xd,
        0x20,
        0x2d,
        0x2e,
        0x24,
        0x23,
        0x21,
        0x22,
        0x26,
        0x28,
        0x25,
        0x27,
        0x6b,
        0x6d,
        0x6a,
        0x6f,
        0x6e,
        0x60,
        0x61,
        0x62,
        0x63,
        0x64,
        0x65,
        0x66,
        0x67,
        0x68,
        0x69
    };

    // Keys of the virtual device; 44 calls the console, 46 exits the application.
    private static final int[] DEVICE_KEYS = {
        38,
        36,
        40,
        41,
        43,
        37,
        39,
        44,
        46,
        49,
        50,
        51,
        52,
        53,
        54,
        55,
        56,
        57,
        42,
        48,
        35
    };

    /**
     * Presets for the key code form, in the order shown in its choice. The first entry is all
     * zeros, and itemStateChanged leaves a field untouched for a zero code, so choosing it keeps
     * whatever the fields already hold.
     */
    private static final KeyCodeSet[] KEY_CODE_SETS = {
        new KeyCodeSet("Свои настройки", 0, 0, 0, 0, 0, 0, 0),
        new KeyCodeSet("Nokia (по умолчанию)", -1, -2, -3, -4, -5, -6, -7),
        new KeyCodeSet("Motorola", -1, -6, -2, -5, -20, -21, -22),
        new KeyCodeSet("Siemens", -59, -60, -61, -62, -26, -1, -4)
    };

    /**
     * Label of the confirming command. The exit alert branch of commandAction compares labels
     * against this text rather than comparing command objects.
     */
    private static final String YES = "Да";

    private static final String NO = "Нет";

    /**
     * Set on the first launch request and not reset anywhere in this class, so later launch
     * commands do nothing.
     */
    private boolean midletStarted;

    /**
     * Class names of the listed MIDlets. Each one sits at the same index as its row in
     * screenMIDlets, because fillMIDletList adds both together.
     */
    private String[] midletClassNames;

    /**
     * Settings screens in the order of the settings list rows. The list has one extra final row
     * for saving, which has no entry here. addSettingScreen may grow the array beyond the number
     * of rows.
     */
    private Displayable[] screensOfSettings;

    private String midletName;

    private Command commandLaunch, commandExit;

    private Command commandSettings, commandAboutApplication,
            commandAboutImplementation;

    private Command commandProperties, commandDeleteAll, commandDelete,
            commandUpdate;

    private Command commandBack;

    private Command commandYes, commandNo;

    private Ticker tickerLaunch, tickerSettings;

    private Gauge itemFrequency;

    /**
     * itemModelSelect is the preset choice at item 0 of the key code form. itemSystemSettings
     * holds three built-in flags followed by any rows appended through addSystemSetting.
     */
    private ChoiceGroup itemModelSelect, itemSystemSettings;

    private StringItem itemRecordName, itemRecordSize, itemRecordNumRecords,
            itemRecordLastModified, itemRecordVersion;

    /**
     * Keypad picture whose buttons report the device key numbers read from /ui/keypad.dat;
     * itemStateChanged reads the pressed one.
     */
    private ButtonSet itemKeypad;

    private StringItem itemKeyDescription, itemKeyEquivalent;

    /**
     * Supported API list on the implementation screen. It exists only after that screen has been
     * built, and addThirdPartyLibraryInformation requires that.
     */
    private StringItem itemLibraryList;

    private List screenMIDlets, screenSettings;

    private Form screenSettingControl, screenSettingKeyCodes,
            screenSettingFonts, screenSettingFrequency, screenSettingSystem;

    private List screenSettingRecords;

    private Form screenSettingKeypad, screenRecordProperties;

    private Alert screenRecordDelete, screenRecordDeleteAll,
            screenRecordDeletionError;

    private Form screenAboutApplication, screenAboutImplementation,
            screenError;

    private Alert screenExit;

    /**
     * Created in the constructor and kept by prepareForStartMIDlet, so console commands can still
     * be added after that call.
     */
    private ConsoleScreen screenConsole;

    /**
     * Registers this object with Run as its thread proxy, fills the MIDlet list from the
     * descriptor, creates the console and the exit alert, then installs console commands.
     * getScreenMIDlets must run before setTitle because it is what creates screenMIDlets.
     * midletName must be set before getScreenExit because the alert text embeds it.
     */
    public SystemGUI() {
        AttributableMappedTextDecoder midletDesc = MIDletProxy.getInstance().
                getMIDletDescriptor();
        Run.getInstance().setThreadProxy(this);
        midletClassNames = fillMIDletList(getScreenMIDlets(), midletDesc);
        midletName = midletDesc.get("MIDlet-Name");
        screenConsole = new SystemConsole(
                "Консоль Java 2 ME", this);
        screenMIDlets.setTitle(midletName);
        getScreenExit();
        screenConsole.addConsoleCommand(new ImageCommand());
        screenConsole.addConsoleCommand(new SoundCommand());

        // Reads extra console command class names from numbered system properties, starting at 1.
        // The scan stops at the first missing number, so a gap ends it: with properties 1 and 3
        // set, only the class named by 1 is loaded.
        for (int commandId = 1;; commandId++) {
            String commandKey = new StringBuffer(55).
                    append("malik.emulator.microedition.console.command.").
                    append(Integer.
                    toString(commandId)).
                    toString();
            String commandValue = System.getProperty(commandKey);
            if (commandValue == null) {
                break;
            }
            try {
                // Each class is created through its no-argument constructor and cast to
                // ConsoleCommand. Any failure, including a class of the wrong type, is printed,
                // and the loop goes on to the next number.
                screenConsole.addConsoleCommand((ConsoleCommand) Class.forName(commandValue).
                        newInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads an image from the emulator's file system. Any IOException, including a failed open
     * reported by checkOpenError, is printed and gives null, which callers pass on as a missing
     * image.
     */
    public static Image loadImage(String resourceName) {
        Image result;
        try {
            FileInputStream in = new FileInputStream(resourceName);
            in.checkOpenError();
            try {
                result = Image.createImage(in);
            } finally {
                // Closing in finally releases the stream even when Image.createImage throws.
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Turns the MIDlet-Icon attribute into a path under /res/, dropping one leading slash:
     * "/icons/a.png" becomes "/res/icons/a.png". Returns null when the attribute is absent or the
     * image cannot be loaded.
     */
    public static Image loadMIDletIcon(
            AttributableMappedTextDecoder midletDesc) {
        String iconResName = midletDesc.
                get("MIDlet-Icon");
        if (iconResName == null) {
            return null;
        }
        if (iconResName.length() > 0 && iconResName.charAt(0) == '/') {
            iconResName = iconResName.substring(1);
        }
        return loadImage(new StringBuffer("/res/").append(iconResName).
                toString());
    }

    /**
     * Single dispatcher for every screen built here. The two shared settings commands are handled
     * first, whatever their source. After that the source screen is matched by identity against
     * the cached fields, and each branch returns, so at most one action runs per call.
     */
    public void commandAction(Command c, Displayable s) {
        MIDletProxy midlet = MIDletProxy.getInstance();
        Display display = midlet.getEmulatorScreen();
        if (c == APPLY_SETTINGS_COMMAND) {
            List screen = getScreenSettings();
            // The settings list's current selection names the form that was opened from it, so
            // that index selects which branch of applySettingsFromScreen runs.
            applySettingsFromScreen(screen.getSelectedIndex());
            display.setCurrent(screen);
            return;
        }
        if (c == BACK_TO_SETTINGS_COMMAND) {
            display.setCurrent(getScreenSettings());
            return;
        }
        List screen;
        if (s == (screen = screenMIDlets)) {
            if (c == commandLaunch) {
                launchSelectedMIDlet(screen);
                return;
            }
            if (c == commandSettings) {
                display.setCurrent(getScreenSettings());
                return;
            }
            if (c == commandAboutApplication) {
                display.setCurrent(getScreenAboutApplication());
                return;
            }
            if (c == commandAboutImplementation) {
                display.setCurrent(getScreenAboutImplementation());
                return;
            }
            // Exit ends the whole application through Run, not just this screen.
            if (c == commandExit) {
                Run.getInstance().terminate();
            }
            return;
        }
        if (s == (screen = screenSettings)) {
            if (c == List.SELECT_COMMAND) {
                int selectedItem = screen.getSelectedIndex();
                // The last row is the save entry, even after addSettingScreen has inserted rows
                // before it. It writes the properties and returns to the MIDlet list.
                if (selectedItem == (screen.size() - 1)) {
                    Run.getInstance().
                            showMessage("Сохранение настроек…");
                    midlet.saveMIDletProperties();
                    display.setCurrent(screenMIDlets);
                    return;
                }
                // Any other row first reloads its form from current emulator state, so edits that
                // were never applied are discarded before the form appears.
                updateSettingsScreen(selectedItem);
                display.setCurrent(screensOfSettings[selectedItem]);
            } else if (c == commandBack) {
                display.setCurrent(screenMIDlets);
            }
            return;
        }
        if (s == (screen = screenSettingRecords)) {
            if (c == commandProperties) {
                showSelectedRecordProperties(screen, display);
            } else if (c == commandDelete) {
                showSelectedRecordDeleteDialog(screen, display);
            } else if (c == commandDeleteAll) {
                display.setCurrent(getScreenRecordDeleteAll());
            } else if (c == commandUpdate) {
                updateRecordList();
            }
            return;
        }
        if (s == screenRecordProperties) {
            if (c == commandBack) {
                display.setCurrent(screenSettingRecords);
            }
            return;
        }
        if (s == screenRecordDelete) {
            if (c == commandYes) {
                deleteSelectedRecord(display);
            } else if (c == commandNo) {
                display.setCurrent(screenSettingRecords);
            }
            return;
        }
        if (s == screenRecordDeleteAll) {
            if (c == commandYes) {
                deleteAllRecords(display);
            } else if (c == commandNo) {
                display.setCurrent(screenSettingRecords);
            }
            return;
        }
        if (s == screenRecordDeletionError) {
            // After a deletion error the list is rebuilt, because a delete-all that failed partway
            // may already have removed some stores.
            if (c == Alert.DISMISS_COMMAND) {
                updateRecordList();
                display.setCurrent(screenSettingRecords);
            }
            return;
        }
        if (s == screenAboutApplication || s == screenAboutImplementation) {
            if (c == commandBack) {
                display.setCurrent(screenMIDlets);
            }
            return;
        }
        // Back from the console hides the system screen instead of switching to another of these
        // screens.
        if (s == screenConsole) {
            if (c == ConsoleScreen.BACK_COMMAND) {
                display.hideSystemScreen();
            }
            return;
        }
        if (s == screenExit) {
            // Labels are compared, so any command labelled YES confirms the exit. Every other
            // command, null included, only hides the alert.
            if (c != null && YES.equals(c.getLabel())) {
                stopMIDlet();
            } else {
                display.hideSystemScreen();
            }
            return;
        }
        if (s == screenError) {
            if (c == commandExit) {
                Run.getInstance().terminate();
            }
        }
    }

    /**
     * Sends item commands from the apply and back buttons of FormSettings forms to the screen
     * handler, searching every settings screen for the button that fired. Only List.SELECT_COMMAND
     * is handled, and items that belong to no FormSettings are ignored.
     */
    public void commandAction(Command c, Item item) {
        if (c != List.SELECT_COMMAND) {
            return;
        }
        Displayable[] screensOfSettings = this.screensOfSettings;
        for (int i = screensOfSettings.length; i-- > 0;) {
            Displayable d = screensOfSettings[i];
            if (!(d instanceof FormSettings)) {
                continue;
            }
            FormSettings formSettings = (FormSettings) d;
            if (item == formSettings.getApplyButton()) {
                commandAction(APPLY_SETTINGS_COMMAND, formSettings);
                return;
            }
            if (item == formSettings.getBackButton()) {
                commandAction(BACK_TO_SETTINGS_COMMAND, formSettings);
                return;
            }
        }
    }

    /**
     * Handles two items. The preset choice on the key code form fills the text fields from the
     * chosen KeyCodeSet. The keypad picture shows a description and the mapped host key for the
     * device key that was pressed.
     */
    public void itemStateChanged(Item item) {
        ChoiceGroup itemModelSelect;
        if (item == (itemModelSelect = this.itemModelSelect)) {
            Form screenSettingKeyCodes = this.screenSettingKeyCodes;
            int[] keyCodes = KEY_CODE_SETS[itemModelSelect.getSelectedIndex()]
                    .getKeyCodesAsArray();
            // The field for code i is form item i + 1, because item 0 is the preset choice. Zero
            // codes are skipped, leaving that field's text as it was.
            for (int i = keyCodes.length; i-- > 0;) {
                int value = keyCodes[i];
                if (value == 0) {
                    continue;
                }
                ((Input) screenSettingKeyCodes.get(i + 1)).
                        setString(Integer.toString(value));
            }
        } else if (item == itemKeypad) {
            MIDletProxy midlet = MIDletProxy.getInstance();
            // Button ids are device key numbers as in DEVICE_KEYS. Any number not listed below
            // returns early and leaves both text items unchanged.
            int code = itemKeypad.getPressedButtonID();
            switch (code) {
                // Key 35 shows its name and its current code, plus an extra note about holding it
                // to see a shortened list entry in full.
                case 35:
                    itemKeyDescription.
                            setText(new StringBuffer(String.valueOf(midlet.
                            getKeyName(
                            midlet.getKeyCodeFor(code))))
                            .
                            append(
                                    "\n" + "Код клавиши: ").
                            append(Integer.
                            toString(midlet.
                            getKeyCodeFor(
                            code))).
                            append(
                                    "\n" + "Назначение: посылает в приложение соответствующий код клавиши.").
                            append(
                                    "\n" + "Примечание: эта клавиша позволяет полностью просмотреть выделенный ").
                            append(
                                    "элемент списка. Если на экране отображается стандартный список ").
                            append(
                                    "каких-нибудь элементов и среди них есть такие, которые заканчиваются ").
                            append(
                                    "на многоточие (…), выделите такой элемент и нажмите эту клавишу. Пока ").
                            append(
                                    "вы её удерживаете, на экране отображается полный текст выделенного ").
                            append(
                                    "элемента, без многоточия.").
                            toString());
                    break;
                // The console and exit keys send no code to the MIDlet, so they show fixed text
                // instead of a key name and code.
                case 46:
                    itemKeyDescription.setText(
                            "Выход из приложения\n" + "Назначение: вызов диалога выхода из приложения (доступно только во время работы приложения).");
                    break;
                // Ordinary keys show their name and the code currently assigned to them through
                // getKeyCodeFor.
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    itemKeyDescription.setText(new StringBuffer(String.valueOf(midlet.
                            getKeyName(
                            midlet.getKeyCodeFor(code)))).
                            append(
                                    "\n" + "Код клавиши: ").
                            append(Integer.
                            toString(midlet.
                            getKeyCodeFor(
                            code))).
                            append(
                                    "\n" + "Назначение: посылает в приложение соответствующий код клавиши.").
                            toString());
                    break;
                case 44:
                    itemKeyDescription.setText(
                            "Вызов консоли\n" + "Назначение: вызов системной консоли (доступно только во время работы приложения).");
                    break;
                default:
                    return;
            }
            // Runs for every described key and shows the host key now mapped to this device key.
            itemKeyEquivalent.setText(MIDletProxy.getSystemKeyName(midlet.
                    getKeyUsedAs(code)));
        }
    }

    public void showStartScreen(Display display) {
        display.setCurrent(screenMIDlets);
    }

    public void showConsole(Display display) {
        // Does nothing unless isClientInForeground reports true; showExitScreen follows the same
        // rule.
        if (display.isClientInForeground()) {
            display.setCurrent(screenConsole);
        }
    }

    public void showExitScreen(Display display) {
        if (display.isClientInForeground()) {
            display.setCurrent(screenExit);
        }
    }

    public void onMIDletStarted() {
    }

    /**
     * When the MIDlet is destroyed, the whole emulator run ends.
     */
    public void onMIDletDestroyed() {
        Run.getInstance().terminate();
    }

    public void onAppTerminate() {
    }

    /**
     * A thread that ends normally passes a null throwable and is ignored. Otherwise the error is
     * printed, the error form shows its text, and all record stores are closed.
     */
    public void threadTerminated(Thread thread, Throwable throwable) {
        if (throwable == null) {
            return;
        }
        throwable.printStackTrace();
        MIDletProxy.getInstance().getEmulatorScreen().setCurrent(
                getScreenError(throwable));
        RecordStore.closeAllRecordStores();
    }

    public void onAboutImplementationScreenShow() {
    }

    public void onSettingsScreenShow() {
    }

    public void onSettingsUpdate(Displayable screenSettings) {
    }

    public void onSettingsApply(Displayable screenSettings) {
    }

    public void onSystemSettingsScreenShow() {
    }

    public void onSystemSettingsUpdate() {
    }

    public void onSystemSettingsApply() {
    }

    /**
     * Only changes the current screen to a LaunchScreen built for the class; the launch itself is
     * left to that screen.
     */
    public void startMIDlet(Class midletClass) {
        MIDletProxy.getInstance().getEmulatorScreen().setCurrent(
                new LaunchScreen(this, midletClass));
    }

    public void stopMIDlet() {
        MIDletProxy.getInstance().stopMIDlet();
    }

    public void addConsoleCommand(ConsoleCommand command) {
        screenConsole.addConsoleCommand(command);
    }

    /**
     * Appends one line to the supported API list. The implementation screen must already exist, or
     * IllegalStateException is thrown. onAboutImplementationScreenShow runs after the list item is
     * assigned, so it can call this.
     */
    public void addThirdPartyLibraryInformation(String libraryNameAndJSR) {
        StringItem itemLibraryList = this.itemLibraryList;
        if (itemLibraryList == null) {
            throw new IllegalStateException(
                    "SystemGUI.addThirdPartyLibraryInformation: экран сведений о реализации ещё не создан.");
        }
        if (libraryNameAndJSR == null) {
            throw new NullPointerException(
                    "SystemGUI.addThirdPartyLibraryInformation: параметр libraryNameAndJSR равен нулевой ссылке.");
        }
        itemLibraryList.setText(new StringBuffer().
                append(itemLibraryList.getText()).
                append(
                        "\n").
                append(libraryNameAndJSR).
                toString());
    }

    /**
     * Adds a custom settings screen just before the save row. Both the settings list and its
     * screen array must exist, which holds from inside onSettingsScreenShow. The new screen's
     * array index equals its row index, so the default branches of updateSettingsScreen and
     * applySettingsFromScreen hand it to onSettingsUpdate and onSettingsApply.
     */
    public void addSettingScreen(String label, Image image,
            Displayable screen) {
        Displayable[] screensOfSettings;
        List screenSettings;
        if ((screensOfSettings = this.screensOfSettings) == null || (screenSettings = this.screenSettings) == null) {
            throw new IllegalStateException(
                    "SystemGUI.addSettingScreen: экран настроек ещё не создан.");
        }
        if (label == null) {
            throw new NullPointerException(
                    "SystemGUI.addSettingScreen: параметр label равен нулевой ссылке.");
        }
        if (screen == null) {
            throw new NullPointerException(
                    "SystemGUI.addSettingScreen: параметр screen равен нулевой ссылке.");
        }
        // The new row goes at the index of the save row. At first the list has 8 rows and the
        // array 7 slots, so index 7 equals the length and the array grows to 15; the next seven
        // additions then fit without growing it.
        int index = screenSettings.size() - 1;
        if (index == screensOfSettings.length) {
            Displayable[] n = new Displayable[(index << 1) + 1];
            Array.copyReferences(screensOfSettings, 0, n, 0, index);
            this.screensOfSettings = screensOfSettings = n;
        }
        screensOfSettings[index] = screen;
        screenSettings.insert(index, label, image);
    }

    /**
     * Appends a flag row to the system settings choice and returns its id, which is the row index
     * minus the three built-in rows, so the first call returns 0. A description follows a blank
     * line: label "A" with description "B" gives "A\n\nB".
     */
    public int addSystemSetting(String label, String description,
            Image icon) {
        ChoiceGroup itemSystemSettings = this.itemSystemSettings;
        if (itemSystemSettings == null) {
            throw new IllegalStateException(
                    "SystemGUI.addSystemSetting: экран настроек системы ещё не создан.");
        }
        if (label == null) {
            throw new NullPointerException(
                    "SystemGUI.addSystemSetting: параметр label равен нулевой ссылке.");
        }
        String text = description == null
                ? label
                : new StringBuffer().
                append(label).
                append("\n").append("\n").
                append(description).
                toString();
        return itemSystemSettings.append(text, icon) - NATIVE_SYSTEM_SETTINGS;
    }

    public final void setSystemSetting(int id, boolean selected) {
        ChoiceGroup itemSystemSettings = this.itemSystemSettings;
        if (itemSystemSettings == null) {
            throw new IllegalStateException(
                    "SystemGUI.setSystemSetting: экран настроек системы ещё не создан.");
        }
        // Adding the offset first maps id 0 to row 3. A negative id, or one large enough to
        // overflow, ends up below the offset and is rejected, as is any id past the last row.
        // getSystemSetting checks the same way.
        if ((id += NATIVE_SYSTEM_SETTINGS) < NATIVE_SYSTEM_SETTINGS || id >= itemSystemSettings.size()) {
            throw new IndexOutOfBoundsException(
                    "SystemGUI.setSystemSetting: параметр index выходит из диапазона.");
        }
        itemSystemSettings.setSelectedIndex(id, selected);
    }

    public final boolean getSystemSetting(int id) {
        ChoiceGroup itemSystemSettings = this.itemSystemSettings;
        if (itemSystemSettings == null) {
            throw new IllegalStateException(
                    "SystemGUI.getSystemSetting: экран настроек системы ещё не создан.");
        }
        if ((id += NATIVE_SYSTEM_SETTINGS) < NATIVE_SYSTEM_SETTINGS || id >= itemSystemSettings.size()) {
            throw new IndexOutOfBoundsException(
                    "SystemGUI.getSystemSetting: параметр index выходит из диапазона.");
        }
        return itemSystemSettings.isSelected(id);
    }

    public final String getMIDletName() {
        return midletName;
    }

    /**
     * Drops references to the lazily built screens, items and commands so the getters rebuild them
     * when needed. screenConsole, screenExit, screenError and midletStarted are kept. After this
     * call, methods that check for an existing screen throw IllegalStateException.
     */
    protected void prepareForStartMIDlet() {
        midletClassNames = null;
        screensOfSettings = null;
        midletName = null;
        commandLaunch = null;
        commandExit = null;
        commandSettings = null;
        commandAboutApplication = null;
        commandAboutImplementation = null;
        commandProperties = null;
        commandDeleteAll = null;
        commandDelete = null;
        commandUpdate = null;
        commandBack = null;
        commandYes = null;
        commandNo = null;
        tickerLaunch = null;
        tickerSettings = null;
        itemFrequency = null;
        itemModelSelect = null;
        itemSystemSettings = null;
        itemRecordName = null;
        itemRecordSize = null;
        itemRecordNumRecords = null;
        itemRecordLastModified = null;
        itemRecordVersion = null;
        itemKeypad = null;
        itemKeyDescription = null;
        itemKeyEquivalent = null;
        itemLibraryList = null;
        screenMIDlets = null;
        screenSettings = null;
        screenSettingControl = null;
        screenSettingKeyCodes = null;
        screenSettingFonts = null;
        screenSettingFrequency = null;
        screenSettingSystem = null;
        screenSettingRecords = null;
        screenSettingKeypad = null;
        screenRecordProperties = null;
        screenRecordDelete = null;
        screenRecordDeleteAll = null;
        screenRecordDeletionError = null;
        screenAboutApplication = null;
        screenAboutImplementation = null;
    }

    /**
     * Clears the list and appends one row for each MIDlet-n attribute, with n counting from 1, and
     * returns the class names in row order. The scan stops at the first attribute that is absent
     * or has fewer than three values. Entries with a null name, icon or class are skipped but do
     * not stop the scan.
     */
    private static String[] fillMIDletList(Choice list,
            AttributableMappedTextDecoder midletDesc) {
        String[] result = new String[1];
        int count = 0;
        list.deleteAll();

        for (int i = 0;; i++) {
            String[] values = midletDesc.
                    getAttributes(new StringBuffer("MIDlet-").
                    append(i + 1).toString());
            if (values == null || values.length < 3) {
                break;
            }
            String iconResName = values[ICON];
            if (iconResName == null) {
                continue;
            }
            if (iconResName.length() > 0 && iconResName.charAt(0) == '/') {
                iconResName = iconResName.substring(1);
            }
            String midletClassName = values[CLASS];
            if (midletClassName == null) {
                continue;
            }
            String title = values[NAME];
            if (title == null) {
                continue;
            }
            // Capacity grows as 1, 3, 7, 15 by doubling and adding one.
            if (count == result.length) {
                String[] n = new String[(count << 1) + 1];
                Array.copy(result, 0, result = n, 0, count);
            }
            result[count++] = midletClassName;
            list.append(title, loadImage(new StringBuffer("/res/").
                    append(iconResName).toString()));
        }

        // Trims the array to the exact count: with two entries the array of 3 becomes 2, and with
        // none the initial array of 1 becomes empty.
        if (count != result.length) {
            String[] n = new String[count];
            Array.copy(result, 0, result = n, 0, count);
        }

        return result;
    }

    /**
     * Maps a row group of the fonts form to the size argument of the MIDletProxy font methods. 0
     * and 1 swap and 2 stays, so group 0 uses size 1 and group 1 uses size 0.
     */
    private static int toFontSize(int index) {
        return index == 2 ? 2 : index ^ 1;
    }

    /**
     * Finds a host key in KEYS, searching from the end down to index 1. A key with no match,
     * including 0, gives 0, the entry that means the mapping is left as it is.
     */
    private static int indexOfKey(int hostKey) {
        int[] keys = KEYS;
        for (int i = keys.length; i-- > 1;) {
            if (keys[i] == hostKey) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Matches the font by object identity against the raster font table and returns its position,
     * or -1 when it is not there.
     */
    private static int indexOfFont(RasterFont font) {
        int fontsCount = RasterFont.getRasterFontsCount();
        for (int i = fontsCount; i-- > 0;) {
            if (RasterFont.getRasterFontAtIndex(i) != font) {
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * Only the first call does anything. The flag is set before the class is loaded, so a failed
     * load also blocks later launch requests. Load errors and anything thrown by startMIDlet are
     * shown on the error screen.
     */
    private void launchSelectedMIDlet(Choice list) {
        if (midletStarted) {
            return;
        }
        midletStarted = true;
        Class midletClass;
        try {
            // The selected row index maps straight to midletClassNames because fillMIDletList
            // filled both together.
            midletClass = Class.forName(midletClassNames[list.getSelectedIndex()]);
            startMIDlet(midletClass);
        } catch (Throwable t) {
            t.printStackTrace();
            MIDletProxy.getInstance().getEmulatorScreen().
                    setCurrent(getScreenError(t));
        }
    }

    /**
     * Opens the selected store without creating it, copies its name, size, record count, last
     * modification time and version into the properties form, and closes it in finally. If opening
     * or reading fails, the form shows an error line with the other fields cleared. The form is
     * shown either way.
     */
    private void showSelectedRecordProperties(Choice list, Display display) {
        int index = list.getSelectedIndex();
        RecordStore rs;
        // The timestamp goes through this Calendar and back to a Date, whose toString gives the
        // text shown.
        Calendar c = Calendar.getInstance();
        Displayable screen = getScreenRecordProperties();

        try {
            rs = RecordStore.openRecordStore(list.getString(index), false);
            try {
                c.setTime(new Date(rs.getLastModified()));
                itemRecordName.setText(rs.getName());
                itemRecordSize.setText(Integer.toString(rs.getSize()).
                        concat(" байт"));
                itemRecordNumRecords.setText(Integer.toString(rs.getNumRecords()));
                itemRecordLastModified.setText(c.getTime().toString());
                itemRecordVersion.setText(Integer.toString(rs.getVersion()));
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
            itemRecordName.setText(
                    "(Ошибка возникла при считывании свойств записи.)");
            itemRecordSize.setText(null);
            itemRecordNumRecords.setText(null);
            itemRecordLastModified.setText(null);
            itemRecordVersion.setText(null);
        }

        display.setCurrent(screen);
    }

    private void showSelectedRecordDeleteDialog(Choice list, Display display) {
        // This call must come first because it creates the alert that setString then fills with a
        // question naming the selected store.
        Displayable screen = getScreenRecordDelete();
        screenRecordDelete.setString(
                new StringBuffer().
                append(
                "Осторожно: удаление одной записи может привести к ошибкам в работе приложения. Удаляйте записи только если уверены, что всё делаете правильно. Удалить запись ").
                append(list.getString(list.getSelectedIndex())).
                append(
                "?").
                toString());
        display.setCurrent(screen);
    }

    /**
     * Deletes the store named by the selected row, rebuilds the list and returns to it. A
     * RecordStoreException shows the error alert instead, and the list is rebuilt when that alert
     * is dismissed.
     */
    private void deleteSelectedRecord(Display display) {
        try {
            List list = screenSettingRecords;
            RecordStore.deleteRecordStore(list.getString(list.
                    getSelectedIndex()));
            updateRecordList();
            display.setCurrent(list);
        } catch (RecordStoreException e) {
            e.printStackTrace();
            display.setCurrent(getScreenRecordDeletionError());
        }
    }

    /**
     * Deletes stores from last to first. A null result from listRecordStores, meaning there are no
     * stores, counts as zero. A failure stops the loop, and stores deleted before it stay deleted.
     */
    private void deleteAllRecords(Display display) {
        try {
            String[] records = RecordStore.listRecordStores();
            for (int i = records == null ? 0 : records.length; i-- > 0;) {
                RecordStore.deleteRecordStore(records[i]);
            }
            updateRecordList();
            display.setCurrent(screenSettingRecords);
        } catch (RecordStoreException e) {
            e.printStackTrace();
            display.setCurrent(getScreenRecordDeletionError());
        }
    }

    /**
     * This order sets the order of the settings rows and the case numbers 0 to 6 in
     * applySettingsFromScreen and updateSettingsScreen. Reordering one means reordering all three.
     */
    private void createSettingsScreens() {
        screensOfSettings = new Displayable[]{
            getScreenSettingControl(), getScreenSettingKeyCodes(),
            getScreenSettingFonts(), getScreenSettingFrequency(),
            getScreenSettingSystem(), getScreenSettingRecords(),
            getScreenSettingKeypad()
        };
    }

    /**
     * Writes a form's values into the emulator through MIDletProxy. Case numbers follow
     * createSettingsScreens. Rows 5 and 6 have nothing to apply, and any higher index belongs to a
     * screen added by addSettingScreen, which is handed to onSettingsApply.
     */
    private void applySettingsFromScreen(int screenIndex) {
        MIDletProxy midlet = MIDletProxy.getInstance();
        switch (screenIndex) {
            case 0:
                int[] keys = KEYS;
                int[] deviceKeys = DEVICE_KEYS;
                Form screenSettingControl = this.screenSettingControl;
                // Choice i on the control form belongs to DEVICE_KEYS[i], and its selected index
                // picks a host key from KEYS. Entry 0 is skipped, so the old mapping stays.
                for (int i = deviceKeys.length; i-- > 0;) {
                    int key = keys[((Choice) screenSettingControl.get(i)).
                            getSelectedIndex()];
                    if (key == 0) {
                        continue;
                    }
                    midlet.setKeyUsedAs(deviceKeys[i], key);
                }
                break;
            case 1:
                deviceKeys = DEVICE_KEYS;
                Form screenSettingKeyCodes = this.screenSettingKeyCodes;
                // Text field i + 1 supplies the code for DEVICE_KEYS[i]. An empty field or a zero
                // leaves the current code in place.
                for (int i = SETTABLE_KEY_CODES; i-- > 0;) {
                    String value =
                            ((Input) screenSettingKeyCodes.get(i + 1)).getString();
                    if (value != null && value.length() > 0) {
                        int keyCode = Integer.parseInt(value);
                        if (keyCode == 0) {
                            continue;
                        }
                        midlet.setKeyCodeFor(deviceKeys[i], keyCode);
                    }
                }
                break;
            case 2:
                Form screenSettingFonts = this.screenSettingFonts;
                // Form item i covers size group i >> 2 and style i & 3, with four styles per size:
                // item 6 is group 1, style 2. The selected choice row is the raster font index.
                for (int i = screenSettingFonts.size(); i-- > 0;) {
                    midlet.setFont(
                            toFontSize(i >> 2),
                            i & 3,
                            RasterFont.getRasterFontAtIndex(((Choice) screenSettingFonts.
                            get(i)).getSelectedIndex()));
                }
                break;
            case 3:
                // Clamped to at least 1 frame per second, because the gauge can read 0.
                midlet.setMaximumFrequency(Math.
                        max(itemFrequency.getValue(), 1));
                break;
            case 4:
                // Rows 0 to 2 are the built-in flags. Rows added with addSystemSetting are left to
                // onSystemSettingsApply.
                Choice list = itemSystemSettings;
                midlet.setEnableStackTrace(list.isSelected(0));
                midlet.setKeyRepeatedEvent(list.isSelected(1));
                midlet.setSerializeRepaint(list.isSelected(2));
                onSystemSettingsApply();
                break;
            case 5:
            case 6:
                // Невозможно применить настройки с этого экрана.
                break;
            default:
                onSettingsApply(screensOfSettings[screenIndex]);
                break;
        }
    }

    /**
     * Loads current emulator values into a form before it is shown, using the same case numbers as
     * applySettingsFromScreen. Row 5 rebuilds the record list, and added screens are handed to
     * onSettingsUpdate.
     */
    private void updateSettingsScreen(int screenIndex) {
        MIDletProxy midlet = MIDletProxy.getInstance();
        switch (screenIndex) {
            case 0:
                int[] deviceKeys = DEVICE_KEYS;
                Form screenSettingControl = this.screenSettingControl;
                for (int i = deviceKeys.length; i-- > 0;) {
                    ((Choice) screenSettingControl.get(i)).
                            setSelectedIndex(
                            indexOfKey(midlet.
                            getKeyUsedAs(deviceKeys[i])), true);
                }
                break;
            case 1:
                deviceKeys = DEVICE_KEYS;
                Form screenSettingKeyCodes = this.screenSettingKeyCodes;
                // The preset choice is reset to its first entry, the all-zero one, so it does not
                // name a preset the fields no longer show.
                itemModelSelect.setSelectedIndex(0, true);
                for (int i = SETTABLE_KEY_CODES; i-- > 0;) {
                    ((Input) screenSettingKeyCodes.get(i + 1)).
                            setString(Integer.toString(midlet.
                            getKeyCodeFor(deviceKeys[i])));
                }
                break;
            case 2:
                Form screenSettingFonts = this.screenSettingFonts;
                for (int i = screenSettingFonts.size(); i-- > 0;) {
                    ((Choice) screenSettingFonts.get(i)).
                            setSelectedIndex(
                            indexOfFont(midlet.
                            getFont(toFontSize(
                            i >> 2),
                            i & 3)), true);
                }
                break;
            case 3:
                itemFrequency.setValue(midlet.getMaximumFrequency());
                break;
            case 4:
                Choice list = itemSystemSettings;
                list.setSelectedIndex(0, midlet.isEnableStackTrace());
                list.setSelectedIndex(1, midlet.isKeyRepeatedEvent());
                list.setSelectedIndex(2, midlet.isSerializeRepaint());
                onSystemSettingsUpdate();
                break;
            case 5:
                updateRecordList();
                break;
            case 6:
                // Невозможно обновить настройки с этого экрана.
                break;
            default:
                onSettingsUpdate(screensOfSettings[screenIndex]);
                break;
        }
    }

    /**
     * Rebuilds the record list from listRecordStores and keeps the previous selection where it
     * can. The delete commands are offered only when at least one store exists, and a null name
     * shows as an empty row.
     */
    private void updateRecordList() {
        List list = screenSettingRecords;
        String[] records = RecordStore.listRecordStores();
        int count = records == null ? 0 : records.length;
        int index = list.getSelectedIndex();
        list.deleteAll();
        Command commandDelete = getCommandDelete();
        Command commandDeleteAll = getCommandDeleteAll();
        // Both delete commands are removed first, so an empty store list leaves the screen without
        // them.
        list.removeCommand(commandDelete);
        list.removeCommand(commandDeleteAll);
        for (int i = 0; i < count; i++) {
            String currentName = records[i];
            list.append(currentName == null ? "" : currentName, null);
            if (i == 0) {
                list.addCommand(commandDelete);
                list.addCommand(commandDeleteAll);
            }
        }
        // Clamps the old selection to the new last row: with row 4 selected and three stores left,
        // row 2 is selected. Nothing is selected when the list is empty or nothing was selected
        // before.
        if (index >= 0 && --count >= 0) {
            list.setSelectedIndex(Math.min(index, count), true);
        }
    }

    /**
     * Each command getter creates its command on first use and caches it in its field, so the
     * identity checks in commandAction keep matching the same objects.
     */
    private Command getCommandLaunch() {
        Command result = commandLaunch;
        if (result == null) {
            result = new Command("Запустить", Command.OK, 0);
            commandLaunch = result;
        }
        return result;
    }

    private Command getCommandExit() {
        Command result = commandExit;
        if (result == null) {
            result = new Command("Выход", Command.EXIT, 0);
            commandExit = result;
        }
        return result;
    }

    private Command getCommandSettings() {
        Command result = commandSettings;
        if (result == null) {
            result =
                    new Command("Настройки", Command.SCREEN, 0);
            commandSettings = result;
        }
        return result;
    }

    private Command getCommandAboutApplication() {
        Command result = commandAboutApplication;
        if (result == null) {
            result = new Command("О приложении", Command.SCREEN, 0);
            commandAboutApplication = result;
        }
        return result;
    }

    private Command getCommandAboutImplementation() {
        Command result = commandAboutImplementation;
        if (result == null) {
            result = new Command("Об этой реализации J2ME",
                    Command.SCREEN, 0);
            commandAboutImplementation = result;
        }
        return result;
    }

    private Command getCommandBack() {
        Command result = commandBack;
        if (result == null) {
            result = new Command("Назад", Command.BACK, 0);
            commandBack = result;
        }
        return result;
    }

    private Command getCommandYes() {
        Command result = commandYes;
        if (result == null) {
            result = new Command(YES, Command.OK, 0);
            commandYes = result;
        }
        return result;
    }

    private Command getCommandNo() {
        Command result = commandNo;
        if (result == null) {
            result = new Command(NO, Command.BACK, 0);
            commandNo = result;
        }
        return result;
    }

    private Command getCommandProperties() {
        Command result =
                commandProperties;
        if (result == null) {
            result = new Command("Свойства", Command.OK, 0);
            commandProperties =
                    result;
        }
        return result;
    }

    private Command getCommandDeleteAll() {
        Command result = commandDeleteAll;
        if (result == null) {
            result = new Command("Удалить все", Command.SCREEN, 0);
            commandDeleteAll = result;
        }
        return result;
    }

    private Command getCommandDelete() {
        Command result = commandDelete;
        if (result == null) {
            result = new Command("Удалить", Command.SCREEN, 0);
            commandDelete = result;
        }
        return result;
    }

    private Command getCommandUpdate() {
        Command result = commandUpdate;
        if (result == null) {
            result = new Command("Обновить", Command.SCREEN, 0);
            commandUpdate = result;
        }
        return result;
    }

    /**
     * Each ticker getter caches its ticker the same way the command getters do.
     */
    private Ticker getTickerLaunch() {
        Ticker result =
                tickerLaunch;
        if (result == null) {
            result = new Ticker(
                    "Выберите приложение и нажмите кнопку «Запустить». Если приложение запущено впервые (после установки), нажмите кнопку «Меню» и выберите пункт «Настройки».");
            tickerLaunch = result;
        }
        return result;
    }

    private Ticker getTickerSettings() {
        Ticker result =
                tickerSettings;
        if (result == null) {
            result =
                    new Ticker(
                    "Это настройки приложения. ВАЖНО: не забудьте сохранить настройки. Настройки шрифтов применяются только после перезапуска программы.");
            tickerSettings = result;
        }
        return result;
    }

    /**
     * Creates the MIDlet list empty, with launch as its select command and a placeholder text for
     * an empty list. The constructor then fills it through fillMIDletList.
     */
    private List getScreenMIDlets() {
        List result = screenMIDlets;
        if (result == null) {
            Command[] commands = {
                getCommandExit(), getCommandSettings(),
                getCommandAboutApplication(), getCommandAboutImplementation()
            };
            String[] strings = new String[0];
            result =
                    screenMIDlets =
                    new List(false, null, getTickerLaunch(),
                    commands, getCommandLaunch(), this,
                    Choice.IMPLICIT, strings, null, "(приложений нет)");
        }
        return result;
    }

    /**
     * The first call shows a loading message, builds the list with one row per built-in screen
     * plus a final save row, and creates every built-in settings screen. It then calls
     * onSettingsScreenShow, so screens added there come after the built-in ones.
     */
    private List getScreenSettings() {
        List result = screenSettings;
        if (result == null) {
            Run.getInstance().
                    showMessage(
                    "Загрузка настроек…");
            String[] strings =
                    {
                        "Управление", "Коды клавиш", "Шрифты",
                        "Частота обновления экрана", "Система",
                        "Записи", "Показать клавиатуру", "Сохранить настройки"
                    };
            Command[] commands = {getCommandBack()};
            result =
                    screenSettings = new List(false, "Настройки", getTickerSettings(),
                    commands, List.SELECT_COMMAND, this, Choice.IMPLICIT,
                    strings, null);
            createSettingsScreens();
            onSettingsScreenShow();
        }
        return result;
    }

    /**
     * Builds one popup choice per device key, each offering the host key names from KEYS with the
     * custom entry first. The console and exit keys get fixed captions; the other keys are
     * captioned with the name of their current code.
     */
    private Displayable getScreenSettingControl() {
        Form result = screenSettingControl;
        if (result == null) {
            int[] keys = KEYS;
            int count = keys.length;
            String[] strings = new String[count];
            strings[0] =
                    "Свои настройки";
            for (int i = count; i-- > 1;) {
                strings[i] = MIDletProxy.getSystemKeyName(keys[i]);
            }
            int[] deviceKeys = DEVICE_KEYS;
            count = deviceKeys.length;
            Item[] items = new Item[count];
            MIDletProxy midlet = MIDletProxy.getInstance();
            for (int i = count; i-- > 0;) {
                String caption = null;
                switch (deviceKeys[i]) {
                    case 44:
                        caption =
                                "Вызов консоли";
                        break;
                    case 46:
                        caption =
                                "Выход из приложения";
                        break;
                    default:
                        caption = midlet.getKeyName(midlet.
                                getKeyCodeFor(deviceKeys[i]));
                        break;
                }
                items[i] = new ChoiceGroup(0x100, caption, null, null,
                        Choice.POPUP, strings, null);
            }
            Command[] commands = {
                BACK_TO_SETTINGS_COMMAND, APPLY_SETTINGS_COMMAND
            };
            result =
                    screenSettingControl =
                    new FormSettings(
                    "Управление",
                    null,
                    commands,
                    this,
                    "Здесь можно задать соответствие между клавишами виртуального устройства и клавишами компьютера.\n" + "ВАЖНО: следите, чтобы в разных полях были разные названия клавиш компьютера, так как программа этого не проверяет.\n" + "Расшифровка непонятных названий клавиш компьютера:\n" + "  SPACE – пробел\n" + "  UP – ↑\n" + "  DOWN – ↓\n" + "  LEFT – ←\n" + "  RIGHT – →\n" + "  NUM_PLUS – Num +\n" + "  NUM_MINUS – Num -\n" + "  NUM_STAR – Num *\n" + "  NUM_DIVIDE – Num /\n" + "  NUM_DECIMAL – Num .\n" + "Опция «Свои настройки» не изменяет соответствующую клавишу при нажатии кнопки «Применить», оставляя ту клавишу, которая была задана раннее. Эта опция была специально создана на случай, когда файл настроек /midlet.properties редактировался вручную.",
                    items, this, null);
            // The preferred width is set after the form exists because it needs the form's width;
            // -1 leaves the height unlocked.
            final int ITEM_WIDTH = result.getWidth();
            for (int i = count; i-- > 0;) {
                items[i].setPreferredSize(ITEM_WIDTH, -1);
            }
        }
        return result;
    }

    /**
     * Item 0 is the preset choice and items 1 to 7 are numeric fields for the first
     * SETTABLE_KEY_CODES device keys. The fields are captioned with current key names, hold at
     * most 12 characters, and start empty until updateSettingsScreen fills them.
     */
    private Displayable getScreenSettingKeyCodes() {
        Form result = screenSettingKeyCodes;
        if (result == null) {
            int[] deviceKeys = DEVICE_KEYS;
            KeyCodeSet[] keyCodeSets = KEY_CODE_SETS;
            int count = keyCodeSets.length;
            String[] modelNames = new String[count];
            for (int i = count; i-- > 0;) {
                modelNames[i] = keyCodeSets[i].getName();
            }
            Item[] items = new Item[1 + SETTABLE_KEY_CODES];
            MIDletProxy midlet = MIDletProxy.getInstance();
            items[0] =
                    itemModelSelect =
                    new ChoiceGroup(0x100,
                    "Предустановки", null, null, Choice.POPUP, modelNames, null);
            for (int i = SETTABLE_KEY_CODES;
                    i-- > 0;) {
                items[i + 1] = new TextField(
                        0x100,
                        -1,
                        midlet.getKeyName(midlet.getKeyCodeFor(deviceKeys[i])),
                        null, null, null,
                        "",
                        12,
                        TextField.NUMERIC);
            }
            Command[] commands = {
                BACK_TO_SETTINGS_COMMAND, APPLY_SETTINGS_COMMAND
            };
            result =
                    screenSettingKeyCodes =
                    new FormSettings(
                    "Коды клавиш",
                    null,
                    commands,
                    this,
                    "Здесь можно задать коды тех клавиш, которые не были предусмотрены спецификацией MIDP, в результате чего коды этих клавиш стали зависимыми от конкретных моделей устройств. Особенно это касается тех приложений, которые работают только на устройствах определённых моделей. Вы можете задать особые числовые коды для клавиш или выбрать предустановленные коды клавиш для некоторых моделей устройств.",
                    items, this, this);
            final int ITEM_WIDTH = result.getWidth();
            for (int i = items.length; i-- > 0;) {
                items[i].setPreferredSize(ITEM_WIDTH, -1);
            }
        }
        return result;
    }

    private Displayable getScreenSettingFonts() {
        Form result = screenSettingFonts;
        if (result == null) {
            // Labels run in groups of four styles per size: small, then medium, then large. This
            // matches the i >> 2 and i & 3 split used by the apply and update code.
            String fontSizes[] = {
                "Мелкий нормальный", "Мелкий жирный",
                "Мелкий курсив", "Мелкий жирный курсив",
                "Средний нормальный", "Средний жирный",
                "Средний курсив", "Средний жирный курсив",
                "Крупный нормальный", "Крупный жирный",
                "Крупный курсив", "Крупный жирный курсив"
            };
            int count = RasterFont.getRasterFontsCount();
            String[] fontNames = new String[count];
            for (int i = count; i-- > 0;) {
                fontNames[i] = RasterFont.getRasterFontAtIndex(i).getName();
            }
            count = fontSizes.length;
            Item[] items = new Item[count];
            for (int i = count; i-- > 0;) {
                ChoiceGroup itemFont = new ChoiceGroup(0x100, fontSizes[i], null,
                        null, Choice.POPUP, fontNames, null);
                items[i] = itemFont;

                // Row f of each choice is drawn in raster font f, so each font name is shown in
                // its own font.
                for (int fontCode = RasterFont.getRasterFontsCount(); fontCode-- > 0;) {
                    itemFont.setFont(fontCode, Font.getRasterFont(fontCode));
                }
            }
            Command[] commands = {
                BACK_TO_SETTINGS_COMMAND, APPLY_SETTINGS_COMMAND
            };
            result =
                    screenSettingFonts =
                    new FormSettings(
                    "Шрифты",
                    null,
                    commands,
                    this,
                    "Здесь можно задать шрифты, которые приложение будет использовать для вывода текста.\n" + "Настройки шрифтов вступят в силу только после перезапуска программы.",
                    items, this, null);
            final int ITEM_WIDTH = result.getWidth();
            for (int i = items.length; i-- > 0;) {
                items[i].setPreferredSize(ITEM_WIDTH, -1);
            }
        }
        return result;
    }

    /**
     * The gauge runs from 0 to 100, which is 25 shifted left by 2, and starts at 25.
     */
    private Displayable getScreenSettingFrequency() {
        Form result = screenSettingFrequency;
        if (result == null) {
            Command[] commands = {
                BACK_TO_SETTINGS_COMMAND, APPLY_SETTINGS_COMMAND
            };
            final int INITIAL_VALUE = 25;
            Item[] items =
            {
                itemFrequency =
                new Gauge(
                Item.LAYOUT_DEFAULT, -1, -1,
                "Максимум кадров в секунду",
                null, null, this,
                true,
                INITIAL_VALUE << 2, INITIAL_VALUE)
            };
            result =
                    new FormSettings(
                    "Частота обновления экрана",
                    null,
                    commands,
                    this,
                    "Здесь можно задать максимальную частоту обновления экрана (максимум кадров в секунду). Рекомендуемое значение – 25 кадров в секунду. Большие значения (> 50) могут привести к «подвисанию» некоторых программ.",
                    items, this, this);
        }
        return result;
    }

    /**
     * The three built-in flags are rows 0 to 2, which the apply and update code read.
     * onSystemSettingsScreenShow runs after the choice exists, so addSystemSetting can append rows
     * from there.
     */
    private Displayable getScreenSettingSystem() {
        Form result = screenSettingSystem;
        if (result == null) {
            String[] elements =
                    {
                        "Трассировка стека в исключениях\n" + "\n" + "Отключите эту опцию, если приложение работает с ошибками и генерирует много исключений, увеличивая размер файла /err.txt. В противном случае эту опцию рекомендуется включить (для отслеживания ошибок в программе).",
                        "Вызов метода Canvas.keyRepeated(int)\n" + "\n" + "Изменение состояния этого флага может привести к изменению поведения приложения в тот момент, когда вы удерживаете нажатой какую-нибудь клавишу. Установите или снимите этот флаг в соответствии с вашими предпочтениями.",
                        "Вызов метода Canvas.paint(Graphics) в порядке общей очереди событий\n" + "\n" + "Подавляющее большинство приложений требуют установки этого флага. Если, по вашему мнению, приложение не рисует некоторые кадры анимации, попробуйте снять этот флаг. Если поведение приложения при этом не изменится или приложение будет работать с ошибками, снова установите этот флаг."
                    };
            Item[] items =
            {
                itemSystemSettings =
                new ChoiceGroup(Item.LAYOUT_DEFAULT, "Поведение системы", null, null,
                Choice.MULTIPLE, elements, null)
            };
            Command[] commands = {
                BACK_TO_SETTINGS_COMMAND, APPLY_SETTINGS_COMMAND
            };
            result = screenSettingSystem = new FormSettings(
                    "Система",
                    null,
                    commands,
                    this,
                    "Здесь можно изменить поведение системы, устанавливая или снимая флаги. Выделите опцию, затем нажмите и удерживайте клавишу #, чтобы увидеть полное описание выбранной опции.",
                    items, this, null);
            items[0].setPreferredSize(result.getWidth(), -1);
            onSystemSettingsScreenShow();
        }
        return result;
    }

    /**
     * Properties is the select command of the record list. updateRecordList adds the delete
     * commands only while stores exist.
     */
    private Displayable getScreenSettingRecords() {
        List result = screenSettingRecords;
        if (result == null) {
            Command[] commands = {BACK_TO_SETTINGS_COMMAND, getCommandUpdate()};
            String[] strings = new String[0];
            result = screenSettingRecords =
                    new List(false, "Записи", null, commands, getCommandProperties(), this,
                    Choice.IMPLICIT, strings, null, "(записей нет)");
        }
        return result;
    }

    /**
     * Shows the keypad picture with buttons taken from /ui/keypad.dat, plus two text items that
     * itemStateChanged fills. A missing or unreadable data file is printed, and the keypad keeps
     * the buttons read so far.
     */
    private Displayable getScreenSettingKeypad() {
        Form result = screenSettingKeypad;
        if (result == null) {
            Item[] items = new Item[3];
            ButtonSet keypad = new ButtonSet(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER, null, loadImage(
                    "/ui/keypad.png"));
            items[0] = itemKeypad =
                    keypad;
            items[1] = itemKeyDescription =
                    new StringItem(
                    Item.LAYOUT_NEWLINE_AFTER,
                    -1, -1,
                    "Описание",
                    null, null, null,
                    "Укажите клавишу на этой виртуальной клавиатуре, чтобы увидеть её описание здесь.",
                    null,
                    Item.PLAIN);
            items[2] =
                    itemKeyEquivalent =
                    new StringItem(
                    Item.LAYOUT_DEFAULT, -1, -1,
                    "Эквивалентная клавиша", null, null, null,
                    "(клавиша не выбрана)",
                    null,
                    Item.PLAIN);
            try {
                // Each button: device key, left, top, width, height.
                FileInputStream in =
                        new FileInputStream(
                        "/ui/keypad.dat");
                in.checkOpenError();
                try {
                    DataInputStream data = new DataInputStream(in);
                    // Reads whole five-byte records only, so a trailing partial record is ignored.
                    while (data.available() >= 5) {
                        int emulKeyCode = data.readUnsignedByte();

                        keypad.addButton(emulKeyCode,
                                data.readUnsignedByte(),
                                data.readUnsignedByte(),
                                data.readUnsignedByte(),
                                data.readUnsignedByte());
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            result =
                    screenSettingKeypad =
                    new Form(
                    "Внешний вид клавиатуры",
                    null, new Command[]{BACK_TO_SETTINGS_COMMAND}, this, items, this);
        }
        return result;
    }

    /**
     * The five text items start empty; showSelectedRecordProperties fills them each time before
     * the form is shown.
     */
    private Displayable getScreenRecordProperties() {
        Form result = screenRecordProperties;
        if (result == null) {
            Item[] items = {
                itemRecordName =
                new StringItem(Item.LAYOUT_NEWLINE_AFTER, -1, -1, "Название",
                null, null, null, null, null, Item.PLAIN),
                itemRecordSize =
                new StringItem(Item.LAYOUT_NEWLINE_AFTER, -1, -1, "Размер",
                null, null, null, null, null, Item.PLAIN),
                itemRecordNumRecords =
                new StringItem(Item.LAYOUT_NEWLINE_AFTER, -1, -1, "Количество подзаписей",
                null, null, null, null, null, Item.PLAIN),
                itemRecordLastModified =
                new StringItem(Item.LAYOUT_NEWLINE_AFTER, -1, -1, "Последнее изменение",
                null, null, null, null, null, Item.PLAIN),
                itemRecordVersion =
                new StringItem(Item.LAYOUT_NEWLINE_AFTER, -1, -1, "Количество изменений",
                null, null, null, null, null, Item.PLAIN)
            };
            result =
                    screenRecordProperties =
                    new Form(
                    "Свойства записи",
                    null,
                    new Command[]{getCommandBack()},
                    this,
                    items,
                    null);
        }
        return result;
    }

    /**
     * The alert's message is set for each deletion by showSelectedRecordDeleteDialog; Yes is its
     * default command and No the extra one.
     */
    private Displayable getScreenRecordDelete() {
        Alert result = screenRecordDelete;
        if (result == null) {
            Command[] commands =
                    {getCommandNo()};
            result = screenRecordDelete = new Alert("Удалить", null,
                    commands, getCommandYes(), this, null, null, AlertType.WARNING, null);
        }
        return result;
    }

    /**
     * Yes confirms deleting every store through deleteAllRecords; No returns to the record list.
     */
    private Displayable getScreenRecordDeleteAll() {
        Alert result = screenRecordDeleteAll;
        if (result == null) {
            Command[] commands =
                    {getCommandNo()};
            result = screenRecordDeleteAll =
                    new Alert(
                    "Удалить все",
                    null,
                    commands,
                    getCommandYes(),
                    this,
                    "Удаление всех записей приведёт приложение к состоянию, в котором оно находилось сразу после установки. Удалить все записи?",
                    null,
                    AlertType.CONFIRMATION,
                    null);
        }
        return result;
    }

    /**
     * Dismissing this alert is handled in commandAction, which rebuilds the record list before
     * showing it.
     */
    private Displayable getScreenRecordDeletionError() {
        Alert result = screenRecordDeletionError;
        if (result == null) {
            result = screenRecordDeletionError =
                    new Alert(
                    "Ошибка",
                    null,
                    null,
                    Alert.DISMISS_COMMAND,
                    this, "Ошибка возникла при удалении записи.", null,
                    AlertType.ERROR,
                    null);
        }
        return result;
    }

    /**
     * Builds the about form from descriptor attributes and the MIDlet class names, joined one per
     * line with no trailing newline. An absent attribute is appended by StringBuffer as the text
     * null.
     */
    private Displayable getScreenAboutApplication() {
        Form result = screenAboutApplication;
        if (result == null) {
            AttributableMappedTextDecoder midletDesc = MIDletProxy.getInstance().
                    getMIDletDescriptor();
            int count = midletClassNames.length - 1;
            StringBuffer classNames = new StringBuffer();
            for (int i = 0; i <= count; i++) {
                classNames.append(midletClassNames[i]);
                if (i < count) {
                    classNames.append('\n');
                }
            }
            Item[] items =
            {
                new ImageItem(
                Item.LAYOUT_NEWLINE_AFTER, null, null, null, null,
                loadMIDletIcon(midletDesc), null, Item.PLAIN),
                new StringItem(
                Item.LAYOUT_NEWLINE_AFTER, -1, -1, null, null, null, null,
                new StringBuffer().append(midletName).append(
                "\n" + "Версия: ").append(midletDesc.get(
                "MIDlet-Version")).append(
                "\n" + "Поставщик: ").append(
                midletDesc.get("MIDlet-Vendor")).append(
                "\n" + "Профиль: ").append(
                midletDesc.get(
                "MicroEdition-Profile")).append(
                "\n" + "Конфигурация: ").append(
                midletDesc.get(
                "MicroEdition-Configuration")).toString(),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
                Item.PLAIN),
                new StringItem(
                Item.LAYOUT_DEFAULT, -1, -1, "Класс мидлета", null, null, null,
                classNames.toString(),
                Font.getFont(
                Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Item.PLAIN)
            };
            result =
                    screenAboutApplication =
                    new Form("О приложении", null,
                    new Command[]{getCommandBack()},
                    this,
                    items,
                    null);
        }
        return result;
    }

    /**
     * Built once. onAboutImplementationScreenShow runs only on that first build, after
     * itemLibraryList is set, so it can add library lines.
     */
    private Displayable getScreenAboutImplementation() {
        Form result = screenAboutImplementation;
        if (result != null) {
            return result;
        }
        Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        Item[] items =
        {
            new StringItem(
            Item.LAYOUT_NEWLINE_AFTER, -1, -1, null, null, null, null,
            new StringBuffer("Реализация спецификации Mobile Information Device Profile для Малик Эмулятора от Примерной Студии\n" + "Версия: ").append(System.getProperty(
            "software.version")).append(
            "\n" + "Профиль: ").append(System.getProperty(
            "microedition.profiles")).append(
            "\n" + "Конфигурация: ").append(System.getProperty(
            "microedition.configuration")).toString(),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Item.PLAIN),
            itemLibraryList =
            new StringItem(
            Item.LAYOUT_NEWLINE_AFTER, -1, -1,
            "Поддержка интерфейсов программирования приложений",
            null, null, null,
            "MIDP 2.1 (JSR-118)\n" + "MMAPI 1.2 (JSR-135)\n" + "WMA 1.1 (JSR-120)",
            textFont,
            Item.PLAIN),
            new StringItem(
            Item.LAYOUT_DEFAULT, -1, -1,
            "Важные классы", null, null, null,
            new StringBuffer().append(MIDletProxy.getInstance().getClass().getCanonicalName()).append(
            "\n").append(getClass().getCanonicalName()).toString(),
            textFont,
            Item.PLAIN),
            new StringItem(
            Item.LAYOUT_DEFAULT, -1, -1, "Лицензии", null, null, null,
            "GNU LGPL 3\nZLib", textFont, Item.PLAIN)
        };
        result =
                screenAboutImplementation =
                new Form(
                "Об этой реализации J2ME", null,
                new Command[]{getCommandBack()}, this, items,
                null);
        onAboutImplementationScreenShow();
        return result;
    }

    /**
     * The text is the message, a blank line and a dash followed by the class name, or only the
     * class name when there is no message. The form is created once, and later calls replace the
     * text of its single item.
     */
    private Displayable getScreenError(Throwable cause) {
        String text = cause.getClass().getCanonicalName();
        String detailMessage = cause.getMessage();
        text = detailMessage == null
                ? text
                : new StringBuffer().append(
                detailMessage).append("\n" + "\n" + "– ").append(
                text).toString();
        Form result = screenError;
        if (result == null) {
            Item[] items =
            {
                new StringItem(Item.LAYOUT_DEFAULT, -1, -1, null, null, null, null, text,
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL),
                Item.PLAIN)
            };
            result =
                    screenError =
                    new Form("Ошибка приложения", null,
                    new Command[]{getCommandExit()}, this, items,
                    null);
        } else {
            ((StringItem) result.get(0)).setText(text);
        }
        return result;
    }

    /**
     * The message embeds midletName, so that field must be set before the first call, as the
     * constructor does.
     */
    private Displayable getScreenExit() {
        Alert result = screenExit;
        if (result == null) {
            result =
                    screenExit =
                    new Alert(
                    "Выход из приложения",
                    null,
                    new Command[]
                    {
                        getCommandNo()
                    },
                    getCommandYes(),
                    this,
                    new StringBuffer("Выйти из приложения ").append(midletName).append(
                    "?\nВсе несохранённые данные будут потеряны.").toString(),
                    null, AlertType.WARNING, null);
        }
        return result;
    }

}

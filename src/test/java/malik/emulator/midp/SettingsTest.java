/*
 * Walks the launcher's settings screens with host keys and checks that each one applies its values
 * to the MIDletProxy singleton. All tests share one SystemGUI started in BeforeClass. open reaches
 * a screen by reopening the start screen, choosing the second menu item and moving down to an
 * index; -1 opens the save entry, which writes /midlet.properties. The proxy, fonts and record
 * stores outlast each test, so tests assert only values they set, and record-store tests remove
 * the stores they create.
 */
package malik.emulator.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.MIDletProxy;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import malik.emulator.io.cloud.CloudFileSystem;
import malik.emulator.media.text.RasterFont;

public class SettingsTest {
	private static SystemGUI gui;
	/**
	 * The same proxy instance the emulator uses, so its getters show what the screens applied.
	 */
	private static final MIDletProxy PROXY = MIDletProxy.getInstance();

	@BeforeClass
	public static void start() throws Exception {
		gui = Emulator.start("MIDlet-Name: Набор\n");
	}

	/** Opens the settings screen at index (-1 the last) from the launcher's menu. */
	private static Object open(int index) throws Exception {
		// Showing the start screen first makes the menu path the same whatever screen the previous
		// test left.
		gui.showStartScreen(Emulator.getDisplay());
		Emulator.settle();
		// Right soft, Down, Enter chooses the second menu item, the settings list.
		Emulator.keys(Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.ENTER);
		List settings = (List) Emulator.getDisplay().getCurrent();
		// -1 stands for the last entry, the save entry.
		while (settings.getSelectedIndex() != (index < 0 ? settings.size() - 1 : index)) {
			// The index must be below the entry count, or the selection never matches and the loop
			// does not end.
			Emulator.keys(Emulator.DOWN);
		}
		Emulator.keys(Emulator.ENTER);
		return Emulator.getDisplay().getCurrent();
	}

	private static void down(int times) throws Exception {
		for (int i = 0; i < times; i++) {
			Emulator.keys(Emulator.DOWN);
		}
	}

	@Test
	public void controlKeyCodesFrequencyAndFlagsApply() throws Exception {
		// Control: the exit key (item 9 after the help text) goes from F4 to F5; applied by command.
		open(0);
		down(9);
		Emulator.keys(Emulator.ENTER, Emulator.RIGHT_SOFT);
		// After applying, host key 0x74 is device key 46, and the old exit key 0x73 maps to no
		// device key (0).
		assertEquals(0x74, PROXY.getKeyUsedAs(46));
		assertEquals(46, PROXY.getDeviceKey(0x74));
		assertEquals(0, PROXY.getDeviceKey(Emulator.EXIT));

		// Key codes: the preset Motorola fills the fields; applied by the form's button.
		Form codes = (Form) open(1);
		down(1);
		// Each Enter on the preset item steps to the next preset, so two reach the second.
		Emulator.keys(Emulator.ENTER, Emulator.ENTER);
		assertEquals("-6", ((javax.microedition.lcdui.TextField) codes.get(2)).getString());
		// Eight more Downs reach the form's apply button.
		down(8);
		Emulator.keys(Emulator.ENTER);
		// The codes asserted are those the chosen preset wrote: 38 gets -1, 36 gets -6, 39 gets
		// -22.
		assertEquals(-1, PROXY.getKeyCodeFor(38));
		assertEquals(-6, PROXY.getKeyCodeFor(36));
		assertEquals(-22, PROXY.getKeyCodeFor(39));

		// Frequency: one step up from 25.
		open(3);
		down(1);
		// Host key 0x27 steps the value up, from 25 to 26, and the right soft key applies it.
		Emulator.keys(0x27, Emulator.RIGHT_SOFT);
		assertEquals(26, PROXY.getMaximumFrequency());

		// System: the key repeat flag is the second element.
		open(4);
		down(1);
		// Down moves to the key repeat flag and Enter turns it off; isSerializeRepaint shows the
		// neighbouring flag was left on.
		Emulator.keys(Emulator.DOWN, Emulator.ENTER, Emulator.RIGHT_SOFT);
		assertFalse(PROXY.isKeyRepeatedEvent());
		assertTrue(PROXY.isSerializeRepaint());

		// Back by the form's button changes nothing.
		open(3);
		down(1);
		// The value is raised, but the back button two items down discards it and returns to the
		// settings list.
		Emulator.keys(0x27);
		down(2);
		Emulator.keys(Emulator.ENTER);
		assertEquals(26, PROXY.getMaximumFrequency());
		assertTrue(Emulator.getDisplay().getCurrent() instanceof List);
	}

	@Test
	public void presetZerosEmptyCodesAndCustomKeysKeepWhatIsSet() throws Exception {
		// The "custom" entry, shown for a host key not offered (here 'A'), keeps it on apply.
		PROXY.setKeyUsedAs(42, 0x41);
		open(0);
		Emulator.keys(Emulator.RIGHT_SOFT);
		// Applying the screen untouched keeps 0x41 for device key 42.
		assertEquals(0x41, PROXY.getKeyUsedAs(42));

		// Nokia, Motorola, Siemens, then the all-zero "custom" preset, which leaves the fields.
		Form codes = (Form) open(1);
		down(1);
		Emulator.keys(Emulator.ENTER, Emulator.ENTER, Emulator.ENTER, Emulator.ENTER);
		// The field holds -60, written by the third preset and left by the custom one.
		assertEquals("-60", ((javax.microedition.lcdui.TextField) codes.get(2)).getString());
		// An emptied field and a zero are skipped on apply.
		down(1);
		Emulator.keys(0x08, 0x08, 0x08, Emulator.DOWN, 0x08, 0x08, 0x08, 0x10000 | '0', Emulator.RIGHT_SOFT);
		// Both edited fields are skipped, so their keys keep nonzero codes while key 40 takes -61
		// from the third preset.
		assertEquals(-61, PROXY.getKeyCodeFor(40));
		assertTrue(PROXY.getKeyCodeFor(38) != 0 && PROXY.getKeyCodeFor(36) != 0);
	}

	@Test
	public void fontsApplyAfterTheNextStart() throws Exception {
		String text = "Ширина шрифта";
		// Measured before the change, so the later equal width shows the font in use stays until a
		// restart.
		int plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text);
		open(2);
		down(1);
		Emulator.keys(Emulator.ENTER, Emulator.RIGHT_SOFT);
		// The proxy holds the new raster font for the pair (1, 0) at once.
		assertEquals(RasterFont.getRasterFontAtIndex(1), PROXY.getFont(1, 0));
		assertEquals(plain, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text));
	}

	@Test
	public void recordStoresListPropertiesAndDeletion() throws Exception {
		for (String name : new String[] { "очки", "уровни" }) {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// One 10-byte record each, so the properties show a record count of 1.
			store.addRecord(new byte[10], 0, 10);
			store.closeRecordStore();
		}
		List records = (List) open(5);
		assertEquals(2, records.size());
		Emulator.keys(Emulator.ENTER);
		Form properties = (Form) Emulator.getDisplay().getCurrent();
		assertEquals("очки", ((StringItem) properties.get(0)).getText());
		// Item 2 is the record count; item 3 is the modification time, which must contain the
		// current year and not a raw Calendar toString.
		assertEquals("1", ((StringItem) properties.get(2)).getText());
		String modified = ((StringItem) properties.get(3)).getText();
		assertTrue(modified, modified.contains(Integer.toString(Calendar.getInstance().get(Calendar.YEAR)))
				&& !modified.contains("GregorianCalendar"));
		Emulator.keys(Emulator.LEFT_SOFT);

		// Delete (the third entry of the menu), then confirm.
		Emulator.keys(Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.DOWN, Emulator.ENTER);
		assertEquals("Удалить", ((Alert) Emulator.getDisplay().getCurrent()).getTitle());
		Emulator.keys(Emulator.LEFT_SOFT);
		// The list drops the deleted "очки" at once.
		assertEquals(1, records.size());
		assertEquals("уровни", records.getString(0));

		// A store that is open cannot be deleted: the error alert, then the list again.
		RecordStore open = RecordStore.openRecordStore("уровни", false);
		Emulator.keys(Emulator.RIGHT_SOFT, Emulator.UP, Emulator.ENTER, Emulator.LEFT_SOFT);
		assertEquals("Ошибка", ((Alert) Emulator.getDisplay().getCurrent()).getTitle());
		Emulator.keys(Emulator.LEFT_SOFT);
		assertEquals(records, Emulator.getDisplay().getCurrent());
		open.closeRecordStore();
		Emulator.keys(Emulator.RIGHT_SOFT, Emulator.UP, Emulator.ENTER, Emulator.LEFT_SOFT);
		assertNull(RecordStore.listRecordStores());
		assertEquals(0, records.size());
	}

	@Test
	public void recordListClampsItsSelection() throws Exception {
		for (String name : new String[] { "а", "б", "в" }) {
			RecordStore.openRecordStore(name, true).closeRecordStore();
		}
		List records = (List) open(5);
		Emulator.keys(Emulator.UP);
		// Up from the first entry ends at the last one, index 2.
		assertEquals(2, records.getSelectedIndex());
		Emulator.keys(Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.DOWN, Emulator.ENTER, Emulator.LEFT_SOFT);
		assertEquals(2, records.size());
		// Deleting the last entry leaves two, and the selection moves to the new last index 1
		// instead of past the end.
		assertEquals(1, records.getSelectedIndex());
		// Removes the remaining stores directly so later tests start with none.
		RecordStore.deleteRecordStore("а");
		RecordStore.deleteRecordStore("б");
	}

	@Test
	public void keypadShowsTheKeyPressed() throws Exception {
		Form keypad = (Form) open(6);
		Emulator.keys(0x65);
		// Host key 0x65 reaches the screen as code 53, shown with the name NUM_5.
		assertTrue(((StringItem) keypad.get(1)).getText().contains("Код клавиши: 53"));
		assertEquals("NUM_5", ((StringItem) keypad.get(2)).getText());
	}

	@Test
	public void savedSettingsAreReadBack() throws Exception {
		PROXY.setMaximumFrequency(40);
		PROXY.setKeyCodeFor(43, -20);
		// Opening the last entry saves; the values are then overwritten in memory, and
		// loadMIDletProperties must restore the saved 40 and -20.
		open(-1);
		assertTrue(CloudFileSystem.getFile("/midlet.properties").exists());
		PROXY.setMaximumFrequency(5);
		PROXY.setKeyCodeFor(43, -5);
		PROXY.loadMIDletProperties();
		assertEquals(40, PROXY.getMaximumFrequency());
		assertEquals(-20, PROXY.getKeyCodeFor(43));
	}

	@Test
	public void subclassesAddScreensSettingsAndLibraries() throws Exception {
		open(0);
		Form own = new Form("Своё", null, null, null, null, null);
		gui.addSettingScreen("Своё", null, own);
		// More screens than the array holds: it grows.
		for (int i = 0; i < 8; i++) {
			gui.addSettingScreen("Ещё " + i, null, new Form("Ещё " + i, null, null, null, null, null));
		}
		int id = gui.addSystemSetting("Флаг", "Описание", null);
		// The first system setting added gets id 0.
		assertEquals(0, id);
		gui.setSystemSetting(id, true);
		assertTrue(gui.getSystemSetting(id));
		assertEquals(own, open(7));
		gui.showStartScreen(Emulator.getDisplay());
		Emulator.settle();
		Emulator.keys(Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.ENTER);
		List settings = (List) Emulator.getDisplay().getCurrent();
		// The custom screen follows the seven built-in entries at index 7; the eight more fill 8
		// to 15, and the save entry moves to 16.
		assertEquals("Своё", settings.getString(7));
		assertEquals("Ещё 7", settings.getString(15));
		assertEquals("Сохранить настройки", settings.getString(16));
		assertEquals("Ещё 7", ((Form) open(15)).getTitle());
		try {
			// A null label throws NullPointerException.
			gui.addSettingScreen(null, null, own);
			fail("a null label accepted");
		} catch (NullPointerException e) {
			// expected
		}
		try {
			// Only id 0 exists, so id 1 throws IndexOutOfBoundsException.
			gui.getSystemSetting(1);
			fail("an id past the added settings accepted");
		} catch (IndexOutOfBoundsException e) {
			// expected
		}
	}
}

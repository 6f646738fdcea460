/*
 * Checks the launcher list built from a descriptor, its about and implementation screens, and its
 * exit item. An empty descriptor gives an empty list, and the full one lists MIDlets from MIDlet-1
 * on, with icons written by Emulator.start. Menu items are reached by counted Down and Up presses,
 * so the test depends on the menu order.
 */
package malik.emulator.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import malik.emulator.application.Run;
import malik.emulator.media.graphics.RasterCanvas;

public class LauncherTest {
	private static final String MANIFEST = "MIDlet-Name: Набор\nMIDlet-Version: 2.0\nMIDlet-Vendor: Поставщик\n"
		+ "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
		+ "MIDlet-1: Первый, /a.png, demo.First\nMIDlet-2: Второй, /b.png, demo.Second\n"
		+ "MIDlet-3: Без класса, /c.png\nMIDlet-4: Четвёртый, /d.png, demo.Fourth\n";

	/**
	 * Joins the text of each StringItem with a newline after each and skips other item kinds.
	 */
	private static String text(Form form) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof StringItem) {
				result.append(((StringItem) form.get(i)).getText()).append('\n');
			}
		}
		return result.toString();
	}

	@Test
	public void launcherAboutScreensAndExit() throws Exception {
		// With no suite the launcher is empty and says so.
		Emulator.start("");
		List empty = (List) Emulator.getDisplay().getCurrent();
		assertEquals(0, empty.size());

		// Only a.png and b.png are written, since the list stops before the later entries.
		Emulator.start(MANIFEST, "/res/a.png", "/res/b.png");
		List launcher = (List) Emulator.getDisplay().getCurrent();
		assertEquals("Набор", launcher.getTitle());
		assertNotNull(launcher.getTicker());
		// A MIDlet-n entry with fewer than three values ends the list.
		assertEquals(2, launcher.size());
		assertEquals("Первый", launcher.getString(0));
		assertEquals("Второй", launcher.getString(1));
		int[] screen = RasterCanvas.getScreenCanvas().getBuffer().getPixels();
		int red = 0;
		for (int pixel : screen) {
			// Counts pixels whose RGB is pure red, ignoring alpha.
			red += (pixel & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
		}
		// Each icon is 8 by 8 red pixels, so two icons drawn unscaled give 2 × 64 = 128.
		assertEquals("both icons drawn", 128, red);

		// The right soft key opens the menu: Выход, Настройки, О приложении, Об этой реализации J2ME.
		Emulator.keys(Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.DOWN, Emulator.ENTER);
		Form about = (Form) Emulator.getDisplay().getCurrent();
		assertEquals("О приложении", about.getTitle());
		String aboutText = text(about);
		assertTrue(aboutText, aboutText.contains("Набор\nВерсия: 2.0\nПоставщик: Поставщик\nПрофиль: MIDP-2.0\nКонфигурация: CLDC-1.1"));
		assertTrue(aboutText, aboutText.contains("demo.First\ndemo.Second"));
		Emulator.keys(Emulator.LEFT_SOFT);
		assertEquals(launcher, Emulator.getDisplay().getCurrent());

		// Up from the first menu item reaches the last one, the implementation screen.
		Emulator.keys(Emulator.RIGHT_SOFT, Emulator.UP, Emulator.ENTER);
		Form implementation = (Form) Emulator.getDisplay().getCurrent();
		String implementationText = text(implementation);
		assertTrue(implementationText, implementationText.contains("MIDP 2.1 (JSR-118)\nMMAPI 1.2 (JSR-135)\nWMA 1.1 (JSR-120)\nNokia UI 1.1 API\nSamsung API"));
		Emulator.keys(Emulator.LEFT_SOFT);

		// Enter on the first menu item, Выход, terminates the run.
		Emulator.keys(Emulator.RIGHT_SOFT, Emulator.ENTER);
		assertTrue(Run.getInstance().isTerminated());
	}
}

package malik.emulator.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

import malik.emulator.application.Run;
import malik.emulator.media.graphics.RasterCanvas;

public class LaunchTest {
	@Test
	public void launchKeysAndExitDialog() throws Exception {
		Emulator.start("MIDlet-Name: Набор\nMIDlet-1: Клавиши, , malik.emulator.midp.KeysMIDlet\n");
		// Select twice before the launcher goes: only the first launch starts a MIDlet.
		for (int i = 0; i < 2; i++) {
			Run.getInstance().keyEvent(Emulator.ENTER, true);
			Run.getInstance().keyEvent(Emulator.ENTER, false);
		}
		Emulator.settle();
		Thread.sleep(300);
		Emulator.settle();
		assertEquals(KeysMIDlet.canvas, Emulator.getDisplay().getCurrent());
		assertEquals(0xFF00FF00, RasterCanvas.getScreenCanvas().getBuffer().getPixels()[100 * 240 + 100]);
		assertEquals("[created]", KeysMIDlet.EVENTS.toString());

		// The default key codes: up -1, select -5, left soft key -6, numpad 5 gives '5'.
		Emulator.keys(Emulator.UP, Emulator.ENTER, Emulator.LEFT_SOFT, 0x65);
		assertEquals("[created, pressed -1, pressed -5, pressed -6, pressed 53]", KeysMIDlet.EVENTS.toString());

		// Exit dialog: "Нет" goes back to the MIDlet, "Да" stops it and ends the run.
		Emulator.keys(Emulator.EXIT);
		Alert exit = (Alert) Emulator.getDisplay().getCurrent();
		assertEquals("Выход из приложения", exit.getTitle());
		assertFalse(Emulator.getDisplay().isClientInForeground());
		Emulator.keys(Emulator.RIGHT_SOFT);
		assertEquals(KeysMIDlet.canvas, Emulator.getDisplay().getCurrent());
		assertTrue(Emulator.getDisplay().isClientInForeground());
		Emulator.keys(Emulator.EXIT, Emulator.LEFT_SOFT);
		assertEquals("destroyed", KeysMIDlet.EVENTS.get(KeysMIDlet.EVENTS.size() - 1));
		assertTrue(Run.getInstance().isTerminated());
	}
}

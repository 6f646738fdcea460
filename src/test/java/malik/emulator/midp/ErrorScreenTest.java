/*
 * Launches ThrowingMIDlet from the launcher and expects an error form titled "Ошибка приложения".
 * Its first item must hold the message "сломалось", a blank line and the exception's class name.
 * The form's left soft key then terminates the run.
 */
package malik.emulator.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import malik.emulator.application.Run;

public class ErrorScreenTest {
	@Test
	public void aMIDletThreadDyingShowsTheErrorScreen() throws Exception {
		Emulator.start("MIDlet-Name: Набор\nMIDlet-1: Сбой, , malik.emulator.midp.ThrowingMIDlet\n");
		Emulator.keys(Emulator.ENTER);
		// Gives the MIDlet's thread time to fail before the current screen is read.
		Thread.sleep(300);
		Emulator.settle();
		Form error = (Form) Emulator.getDisplay().getCurrent();
		assertEquals("Ошибка приложения", error.getTitle());
		assertEquals("сломалось\n\n– java.lang.IllegalStateException", ((StringItem) error.get(0)).getText());
		Emulator.keys(Emulator.LEFT_SOFT);
		assertTrue(Run.getInstance().isTerminated());
	}
}

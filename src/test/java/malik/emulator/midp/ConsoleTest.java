/*
 * Drives the emulator's console screen with host keys. BeforeClass launches KeysMIDlet once and
 * opens the console, and every test then types commands into that same ConsoleScreen. Checks on
 * what the console shows read its private output field by reflection. What commands print to
 * System.out is collected into OUT by a listener. Tests share this state, so those that check OUT
 * clear it first, and the test that leaves with Esc reopens the console before returning.
 */
package malik.emulator.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.MIDletProxy;

import org.junit.BeforeClass;
import org.junit.Test;

import malik.emulator.application.Run;
import malik.emulator.io.ListeningPrintStream;
import malik.emulator.io.PrintListener;
import malik.emulator.io.cloud.CloudFileSystem;
import malik.emulator.media.graphics.RasterCanvas;
import malik.emulator.util.ThrowableStackTrace;

public class ConsoleTest {
	/**
	 * Set once in launchAndOpenTheConsole and shared by all tests.
	 */
	private static ConsoleScreen console;
	/**
	 * Gets everything printed to System.out after setup, through the listener added below.
	 */
	private static final StringBuffer OUT = new StringBuffer();

	@BeforeClass
	public static void launchAndOpenTheConsole() throws Exception {
		Emulator.start("MIDlet-Name: Набор\nMIDlet-1: Клавиши, , malik.emulator.midp.KeysMIDlet\n");
		// Enter starts the only MIDlet from the launcher; the sleep gives it time to start before
		// the console key.
		Emulator.keys(Emulator.ENTER);
		Thread.sleep(300);
		Emulator.keys(Emulator.CONSOLE);
		// The cast fails unless the console key made a ConsoleScreen current.
		console = (ConsoleScreen) Emulator.getDisplay().getCurrent();
		((ListeningPrintStream) System.out).addPrintListener(new PrintListener() {
			public void write(byte[] buffer, int offset, int length) {
				OUT.append(new String(buffer, offset, length));
			}

			public void print(char c) {
				OUT.append(c);
			}

			public void print(char[] chars) {
				OUT.append(chars);
			}

			public void print(String string) {
				OUT.append(string);
			}

			public void println() {
				OUT.append('\n');
			}
		});
	}

	/** Types a command line and presses Enter. */
	private static void command(String line) throws Exception {
		for (int i = 0; i < line.length(); i++) {
			// Bit 0x10000 sends the character itself instead of a key code; '?' becomes 0x1003F.
			Emulator.keys(0x10000 | line.charAt(i));
		}
		Emulator.keys(Emulator.ENTER);
	}

	private static String text() throws Exception {
		Field output = ConsoleScreen.class.getDeclaredField("output");
		output.setAccessible(true);
		// The field's toString gives the text the console keeps.
		return output.get(console).toString();
	}

	private static boolean onScreen(int color) {
		// Looks for an exact ARGB match anywhere in the screen buffer.
		for (int pixel : RasterCanvas.getScreenCanvas().getBuffer().getPixels()) {
			if (pixel == color) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void consoleMirrorsOutputAndRunsCommands() throws Exception {
		// The console covers the MIDlet, so the client is not in the foreground.
		assertFalse(Emulator.getDisplay().isClientInForeground());
		System.out.println("зелёный");
		System.err.println("красный");
		// Lets queued events run so both lines reach the console before it is read.
		Emulator.settle();
		assertTrue(text(), text().contains("зелёный\nкрасный\n"));
		assertTrue("System.out in green", onScreen(0xFF00C000));
		assertTrue("System.err in red", onScreen(0xFFFF4040));

		command("?");
		assertTrue(text(), text().contains("Список доступных команд:\n  ?\n  вывод\n"));
		// The images command works (see imagesAreBrowsedAndSaved) but is kept out of this list.
		assertFalse("hidden commands are not listed", text().contains("  изображения\n"));
		command("? память");
		assertTrue(text().contains("Выводит на консоль состояние памяти."));
		command("нет такой");
		// Only the first word is reported, so the command name ends at the first space.
		assertTrue(text().endsWith("Неизвестная команда нет\n"));
		// The previous command comes back with the left arrow.
		Emulator.keys(0x25, Emulator.ENTER);
		// The recalled line is echoed after "Команда:" and fails again.
		assertTrue(text().endsWith("Команда: нет такой\nНеизвестная команда нет\n"));

		// Esc goes back to the MIDlet.
		Emulator.keys(Emulator.ESC);
		assertTrue(Emulator.getDisplay().isClientInForeground());
		// Reopens the console so later tests find it current.
		Emulator.keys(Emulator.CONSOLE);
	}

	@Test
	public void printMemoryKeyAndTraceCommands() throws Exception {
		OUT.setLength(0);
		command("вывод а \"б в\"");
		command("выводлн г");
		command("выводлн");
		// "вывод" puts each argument on its own line with nothing after the last, "выводлн" adds a
		// newline, and with no arguments prints only one: "а\nб в" + "г\n" + "\n".
		assertEquals("а\nб вг\n\n", OUT.toString());
		command("память точно");
		// Any unit among К, М and Г is accepted, with the exact byte count in brackets.
		assertTrue(text().matches("(?s).*Всего: \\d+ [КМГ]Б \\(\\d+ байт\\)\nСвободно: .*\nОсвобождено: .*"));
		command("клавиша вверх F5");
		// Host key 0x74 now serves as device key 38, the one named "вверх".
		assertEquals(0x74, MIDletProxy.getInstance().getKeyUsedAs(38));
		command("клавиша вверх");
		assertTrue(text().endsWith("Эквивалентная клавиша – F5\n"));
		// Sets the key back to UP so later tests are unaffected.
		command("клавиша вверх UP");
		command("трассировка выкл");
		assertFalse(ThrowableStackTrace.enabled());
		command("трассировка вкл");
		assertTrue(ThrowableStackTrace.enabled());
	}

	@Test
	public void argumentsLineLimitAndCommandOwnership() throws Exception {
		OUT.setLength(0);
		// Quotes group words, a backslash-quote is a literal quote and backslash-n a line break,
		// giving the arguments "а б", "в\"г" and "д\nе" joined by newlines.
		command("вывод \"а б\" в\\\"г д\\nе");
		assertEquals("а б\nв\"г\nд\nе", OUT.toString());

		// A console keeps 10 to 1000 lines: asking for 5 keeps 10.
		ConsoleScreen small = new ConsoleScreen(false, "Малая", null, 5, 0, 0, 0xFFFFFF, null, 0xFFFFFF, null);
		for (int i = 0; i < 30; i++) {
			small.print("строка " + i + "\n");
		}
		small.paint(Image.createImage(240, 320).getGraphics());
		Field output = ConsoleScreen.class.getDeclaredField("output");
		output.setAccessible(true);
		// Thirty lines printed with ten kept, so the kept text starts at "строка 20".
		assertTrue(output.get(small).toString().startsWith("строка 20\n"));

		ConsoleCommand command = new ConsoleCommand("своя", "Своя команда.") {
			public void run(String[] arguments) {
			}
		};
		small.addConsoleCommand(command);
		// A command instance belongs to one console: adding it again, to the same screen or
		// another one, throws IllegalArgumentException.
		for (ConsoleScreen screen : new ConsoleScreen[] { small, console }) {
			try {
				screen.addConsoleCommand(command);
				fail("a command added twice");
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}

	@Test
	public void imagesAreBrowsedAndSaved() throws Exception {
		// The image browser is expected to list this newly created image first.
		Image image = Image.createImage(3, 2);
		command("изображения");
		Thread.sleep(300);
		Emulator.settle();
		Form images = (Form) Emulator.getDisplay().getCurrent();
		assertEquals(image, ((ImageItem) images.get(0)).getImage());
		// "Сохранить…", then "Сохранить" with the file name offered.
		Emulator.keys(Emulator.RIGHT_SOFT, Emulator.LEFT_SOFT);
		File saved = CloudFileSystem.getFile("/имя.png");
		// Polls up to 50 times, 50 ms apart, for the file to appear, then waits more so the write
		// can finish.
		for (int i = 0; i < 50 && !saved.exists(); i++) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
		// The saved PNG must read back with the image's width of 3.
		assertEquals(3, javax.imageio.ImageIO.read(saved).getWidth());
		Emulator.keys(Emulator.LEFT_SOFT);
		assertEquals(console, Emulator.getDisplay().getCurrent());
		// Leaving the image form returns to the console without ending the run.
		assertFalse(Run.getInstance().isTerminated());
	}
}

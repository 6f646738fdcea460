/*
 * Tests a Canvas made current through Display. It checks key repeat under the MIDletProxy flag,
 * the cap on paints per second, and whether paint runs in the event thread or in the caller's. The
 * anonymous canvas records into the static fields, and the test reads them after settle has let
 * the event thread catch up.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import malik.emulator.application.Run;

public class CanvasTest {
	/**
	 * Filled by the canvas's key handlers in the event thread, and read only after settle.
	 */
	private static final ArrayList<String> EVENTS = new ArrayList<String>();
	/**
	 * Volatile because the painting thread writes these and the test thread reads them.
	 */
	private static volatile Thread painter;
	private static volatile int paints;

	/**
	 * Posts three events through Run in turn and waits for each one, so events queued before the
	 * call have been handled; each wait gives up after two seconds instead of failing.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			final CountDownLatch done = new CountDownLatch(1);
			Run.getInstance().setEvent(new Runnable() {
				public void run() {
					done.countDown();
				}
			});
			done.await(2, TimeUnit.SECONDS);
		}
	}

	@Test
	public void keyRepeatFrequencyAndSerializedRepaint() throws Exception {
		// A MIDlet with empty methods, needed only to get a Display.
		MIDlet midlet = new MIDlet() {
			protected void startApp() {
			}

			protected void pauseApp() {
			}

			protected void destroyApp(boolean unconditional) {
			}
		};
		Canvas canvas = new Canvas() {
			protected void paint(Graphics g) {
				painter = Thread.currentThread();
				paints++;
			}

			protected void keyPressed(int keyCode) {
				EVENTS.add("pressed " + keyCode);
			}

			protected void keyRepeated(int keyCode) {
				EVENTS.add("repeated " + keyCode);
			}
		};
		Display.getDisplay(midlet).setCurrent(canvas);
		settle();
		MIDletProxy proxy = MIDletProxy.getInstance();

		// A key held down repeats; keyRepeated is called only while the flag is on.
		Run run = Run.getInstance();
		proxy.setKeyRepeatedEvent(false);
		// The second press while the key is held counts as a repeat; the assertion expects code
		// 0x26 to reach the canvas as -1, and 0x28 below as -2.
		run.keyEvent(0x26, true);
		run.keyEvent(0x26, true);
		run.keyEvent(0x26, false);
		settle();
		assertEquals("[pressed -1]", EVENTS.toString());
		proxy.setKeyRepeatedEvent(true);
		run.keyEvent(0x28, true);
		run.keyEvent(0x28, true);
		run.keyEvent(0x28, false);
		settle();
		assertEquals("[pressed -1, pressed -2, repeated -2]", EVENTS.toString());

		// At most 5 paints a second.
		proxy.setMaximumFrequency(5);
		// Waits so the new cap takes hold and earlier paints finish before counting starts.
		Thread.sleep(300);
		paints = 0;
		long end = System.currentTimeMillis() + 1000;
		// Asks for a repaint about every 5 ms for one second, some 200 requests; at 5 paints a
		// second, 4 to 6 allows for the edges of the window.
		while (System.currentTimeMillis() < end) {
			canvas.repaint();
			Thread.sleep(5);
		}
		settle();
		assertTrue("paints: " + paints, paints >= 4 && paints <= 6);

		// Serialized, paint runs in the event thread; otherwise at once in the caller's.
		proxy.setMaximumFrequency(1000);
		Thread.sleep(50);
		canvas.repaint();
		// serviceRepaints waits for the pending paint, so painter has been set by the time it is
		// read.
		canvas.serviceRepaints();
		assertNotSame(Thread.currentThread(), painter);
		proxy.setSerializeRepaint(false);
		Thread.sleep(50);
		canvas.repaint();
		// With serializing off, repaint paints before it returns, in this thread.
		assertSame(Thread.currentThread(), painter);
	}
}

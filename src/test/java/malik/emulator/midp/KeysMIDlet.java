/*
 * A test MIDlet that records its lifecycle in EVENTS: "created" from the constructor, "pressed"
 * with the code of each key pressed on its canvas, and "destroyed" from destroyApp. startApp makes
 * a fully green canvas current, which tests check by reading a screen pixel.
 */
package malik.emulator.midp;

import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** A MIDlet for the tests: a canvas that keeps the key codes it gets. */
public class KeysMIDlet extends MIDlet {
	/**
	 * Static, so tests can read it without a reference to the MIDlet instance.
	 */
	static final ArrayList<String> EVENTS = new ArrayList<String>();
	static Canvas canvas;

	public KeysMIDlet() {
		EVENTS.add("created");
	}

	protected void startApp() {
		canvas = new Canvas() {
			protected void paint(Graphics g) {
				g.setColor(0x00FF00);
				g.fillRect(0, 0, getWidth(), getHeight());
			}

			protected void keyPressed(int keyCode) {
				EVENTS.add("pressed " + keyCode);
			}
		};
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		EVENTS.add("destroyed");
	}
}

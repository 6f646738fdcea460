package malik.emulator.midp;

import javax.microedition.midlet.MIDlet;

/** A MIDlet for the tests whose thread dies of an exception. */
public class ThrowingMIDlet extends MIDlet {
	protected void startApp() {
		new Thread() {
			public void run() {
				throw new IllegalStateException("сломалось");
			}
		}.start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}

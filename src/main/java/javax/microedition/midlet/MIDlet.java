package javax.microedition.midlet;

import javax.microedition.lcdui.MIDletProxy;

/**
 * An application of the suite. The emulator creates it and calls startApp; notifyDestroyed ends
 * the run.
 */
public abstract class MIDlet {
	protected MIDlet() {
	}

	protected abstract void startApp() throws MIDletStateChangeException;

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

	public final void notifyDestroyed() {
		MIDletProxy.getInstance().midletDestroyed(this);
	}

	/** The attribute of the suite's descriptor, or null. */
	public final String getAppProperty(String key) {
		return MIDletProxy.getInstance().getMIDletDescriptor().get(key);
	}

	/** Runs startApp, destroyApp and pauseApp for the emulator, which sits in another package. */
	static {
		MIDletProxy.setLifecycle(new MIDletProxy.Lifecycle() {
			public void startApp(MIDlet midlet) throws MIDletStateChangeException {
				midlet.startApp();
			}

			public void destroyApp(MIDlet midlet, boolean unconditional) throws MIDletStateChangeException {
				midlet.destroyApp(unconditional);
			}
		});
	}
}

package javax.microedition.lcdui;

public final class MIDletProxy {
	private static final MIDletProxy INSTANCE = new MIDletProxy();

	public static MIDletProxy getInstance() {
		return INSTANCE;
	}

	public void hostKeyEvent(int hostKey, boolean pressed) {
	}
}

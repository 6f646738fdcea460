package malik.emulator.io.j2me;

import javax.microedition.lcdui.Display;

/**
 * The emulator's own screens, as the runtime calls them.
 */
public interface VirtualSystemGUI {
	public void showStartScreen(Display display);
	public void showConsole(Display display);
	public void showExitScreen(Display display);
	public void onMIDletStarted();
	public void onMIDletDestroyed();
	public void onAppTerminate();
}

/*
 * Receives each fired command together with the screen that fired it.
 */
package javax.microedition.lcdui;

public interface CommandListener {
	public void commandAction(Command command, Displayable displayable);
}

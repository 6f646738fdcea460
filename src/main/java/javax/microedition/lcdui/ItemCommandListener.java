/*
 * Receives an item's commands, such as the default command that select fires.
 */
package javax.microedition.lcdui;

public interface ItemCommandListener {
	public void commandAction(Command command, Item item);
}

/*
 * Told by a Form when the user changes the value of one of its items.
 */
package javax.microedition.lcdui;

public interface ItemStateListener {
	public void itemStateChanged(Item item);
}

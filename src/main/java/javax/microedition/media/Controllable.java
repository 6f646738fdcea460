/*
 * Gives out a player's controls by type name or all together.
 */
package javax.microedition.media;

public interface Controllable {
	public Control getControl(String controlType);
	public Control[] getControls();
}

package javax.microedition.lcdui;

/**
 * An item whose text the user types.
 */
public interface Input {
	public String getString();
	public void setString(String text);
}

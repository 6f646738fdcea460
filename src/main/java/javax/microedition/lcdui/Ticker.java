package javax.microedition.lcdui;

/**
 * A line of text that runs across the top of a screen.
 */
public class Ticker {
	private String string;

	public Ticker(String string) {
		setString(string);
	}

	public void setString(String string) {
		if (string == null) {
			throw new NullPointerException("Ticker.setString: параметр string равен нулевой ссылке.");
		}
		this.string = string;
	}

	public String getString() {
		return string;
	}
}

/*
 * Paints an alert's client area from the top down, image and wrapped text and then the gauge, and
 * lets the select key fire the default command.
 */
package javax.microedition.lcdui;

/**
 * A message for the user: its text, image and an indicator gauge; it stays until one of its
 * commands is used. Without commands it has DISMISS_COMMAND.
 */
public class Alert extends Displayable {
	public static final Command DISMISS_COMMAND = new Command("OK", Command.OK, 0);

	private String string;
	private Image image;
	private final AlertType type;
	private final Gauge indicator;

	public Alert(String title, Ticker ticker, Command[] commands, Command defaultCommand, CommandListener listener, String string, Image image, AlertType type, Gauge indicator) {
		// DISMISS_COMMAND is used only when neither a default command nor any commands are given;
		// with one command and a null default, the default stays null.
		super(false, title, ticker, commands, defaultCommand == null && (commands == null || commands.length == 0) ? DISMISS_COMMAND : defaultCommand, listener);
		this.string = string;
		this.image = image;
		this.type = type;
		this.indicator = indicator;
		if (indicator != null) {
			// Records this alert as the owner of the gauge it shows.
			indicator.owner = this;
		}
	}

	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
		invalidate();
	}

	public AlertType getType() {
		return type;
	}

	/**
	 * Everything keeps a 4 pixel margin: an image 20 pixels high takes rows 4 to 23, and the text
	 * then starts at row 28.
	 */
	void paintClientArea(Graphics g, int width, int height) {
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, width, height);
		int top = 4;
		if (image != null) {
			g.drawImage(image, width / 2, top, Graphics.TOP | Graphics.HCENTER);
			top += image.getHeight() + 4;
		}
		if (string != null) {
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			// The wrap width leaves 4 pixels on each side, matching the left edge at x 4.
			String[] lines = Item.wrap(string, font, width - 8);
			g.setColor(TEXT);
			g.setFont(font);
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], 4, top, Graphics.TOP | Graphics.LEFT);
				top += font.getHeight();
			}
		}
		if (indicator != null) {
			// The gauge is painted with its origin 4 pixels below the text; the second translate
			// restores the origin.
			g.translate(0, top + 4);
			indicator.paint(g, width, false);
			g.translate(0, -top - 4);
		}
	}

	/**
	 * Only a press of select acts; releases, repeats and other keys are ignored, and nothing fires
	 * without a default command.
	 */
	void clientKeyEvent(int deviceKey, int hostKey, int type) {
		if (deviceKey == DEVICE_SELECT && type == KEY_PRESSED && defaultCommand != null) {
			fireCommand(defaultCommand);
		}
	}
}

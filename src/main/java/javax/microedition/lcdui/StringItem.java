/*
 * Holds a text, a font and an appearance mode, and answers the form's two calls with the same
 * wrapping: getContentHeight measures the wrapped lines and paintContent draws them. Both must
 * therefore use the same font and inset, or the drawn text would not fit the height given.
 */
package javax.microedition.lcdui;

/**
 * Text, wrapped to the form's width; as a BUTTON it is drawn in a box.
 */
public class StringItem extends Item {
	private String text;
	private Font font;
	private final int appearanceMode;

	public StringItem(int layout, int preferredWidth, int preferredHeight, String label, Command[] commands, Command defaultCommand, ItemCommandListener listener, String text, Font font, int appearanceMode) {
		super(layout, preferredWidth, preferredHeight, label, commands, defaultCommand, listener);
		this.text = text;
		this.font = font;
		this.appearanceMode = appearanceMode;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		// The content height depends on text and font, so each setter invalidates after storing
		// the new value.
		invalidate();
	}

	public void setFont(Font font) {
		this.font = font;
		invalidate();
	}

	private Font getFont() {
		// A null font falls back to the medium plain system font, so measuring and painting always
		// have real metrics.
		return font != null ? font : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	private boolean isButton() {
		return (appearanceMode & BUTTON) != 0;
	}

	protected int getContentHeight(int width) {
		if (text == null) {
			return 0;
		}
		// The inset is both margins together: 8 for a button, 4 otherwise; three wrapped lines of
		// a 12-pixel font in a button give 3 * 12 + 8 = 44.
		int inset = isButton() ? 8 : 4;
		return wrap(text, getFont(), width - inset).length * getFont().getHeight() + inset;
	}

	protected void paintContent(Graphics g, int width, int height, boolean focused) {
		if (text == null) {
			return;
		}
		Font font = getFont();
		String[] lines = wrap(text, font, width - (isButton() ? 8 : 4));
		if (isButton()) {
			g.setColor(focused ? Displayable.MARK : Displayable.BAR);
			g.fillRect(2, 1, width - 4, height - 2);
			g.setColor(Displayable.TEXT);
			g.drawRoundRect(2, 1, width - 5, height - 3, 4, 4);
		}
		g.setColor(isButton() && focused ? Displayable.MARKED_TEXT : Displayable.TEXT);
		g.setFont(font);
		// Centring needs every bit of LAYOUT_CENTER set; a layout with only some of them is drawn
		// from the left.
		boolean center = (getLayout() & LAYOUT_CENTER) == LAYOUT_CENTER;
		for (int i = 0; i < lines.length; i++) {
			// Lines start half the inset in (4 or 2) from the left and top, each one font height
			// below the last; centred lines are anchored at the middle of the width instead.
			g.drawString(lines[i], center ? width / 2 : isButton() ? 4 : 2, (isButton() ? 4 : 2) + i * font.getHeight(), Graphics.TOP | (center ? Graphics.HCENTER : Graphics.LEFT));
		}
	}
}

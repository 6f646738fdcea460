/*
 * Paints an image 2 pixels in from the item's top left corner or, with no image, its alternative
 * text in the small font. The content height follows whatever is shown, and setImage repaints the
 * owning form.
 */
package javax.microedition.lcdui;

/**
 * An image, at the left of the form.
 */
public class ImageItem extends Item {
	private Image image;
	private final String altText;

	public ImageItem(String label, Image image, int layout, String altText) {
		this(layout, label, null, null, null, image, altText, PLAIN);
	}

	public ImageItem(int layout, String label, Command[] commands, Command defaultCommand, ItemCommandListener listener, Image image, String altText, int appearanceMode) {
		super(layout, -1, -1, label, commands, defaultCommand, listener);
		this.image = image;
		this.altText = altText;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
		invalidate();
	}

	protected int getContentHeight(int width) {
		// Image height plus 2 pixels above and below, one small-font line for the text, or 0 with
		// neither, leaving any preferred height to decide the size in Item.
		return image != null ? image.getHeight() + 4 : altText != null ? Displayable.getSmallFont().getHeight() : 0;
	}

	protected void paintContent(Graphics g, int width, int height, boolean focused) {
		if (image != null) {
			g.drawImage(image, 2, 2, Graphics.TOP | Graphics.LEFT);
		} else if (altText != null) {
			g.setColor(Displayable.TEXT);
			g.setFont(Displayable.getSmallFont());
			g.drawString(altText, 2, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
}

package malik.emulator.midp;

import java.util.ArrayList;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * An image with buttons on it, each a rectangle with an ID. Pressing the device key that is a
 * button's ID makes that button the pressed one, marks it and tells the form's
 * ItemStateListener.
 */
public class ButtonSet extends Item {
	private final Image image;
	private final ArrayList<int[]> buttons = new ArrayList<int[]>();
	private int pressed = -1;

	public ButtonSet(int layout, String label, Image image) {
		super(layout, label);
		this.image = image;
	}

	public void addButton(int id, int left, int top, int width, int height) {
		buttons.add(new int[] { id, left, top, width, height });
		invalidate();
	}

	/** The ID of the pressed button, or -1 before any is pressed. */
	public int getPressedButtonID() {
		return pressed;
	}

	protected int getContentHeight(int width) {
		int result = image != null ? image.getHeight() : 0;
		for (int[] button : buttons) {
			result = Math.max(result, button[2] + button[4]);
		}
		return result + 2;
	}

	protected void paintContent(Graphics g, int width, int height, boolean focused) {
		if (image != null) {
			g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		for (int[] button : buttons) {
			g.setColor(button[0] == pressed ? 0xFF0000 : 0x808080);
			g.drawRoundRect(button[1], button[2], button[3] - 1, button[4] - 1, 4, 4);
		}
	}

	protected boolean handleKey(int deviceKey, int hostKey, boolean released) {
		for (int[] button : buttons) {
			if (button[0] == deviceKey) {
				if (!released) {
					pressed = deviceKey;
					invalidate();
					notifyStateChanged();
				}
				return true;
			}
		}
		return super.handleKey(deviceKey, hostKey, released);
	}
}

/*
 * Holds the items in a list guarded by its own lock and paints them in one column, two pixels
 * apart, with keys going to the focused item before up and down move the focus. The focus and
 * scroll fields are shared: clientKeyEvent and showNotify change the focus, and paintClientArea
 * works out the scroll from it on each paint. append sets each item's owner, through which the
 * item asks this form to repaint and reports its changes.
 */
package javax.microedition.lcdui;

import java.util.ArrayList;

/**
 * A screen of items, one under another. The focused item takes the keys first; up and down it
 * leaves alone move the focus, and the form scrolls to keep the focused item in view. Shown again,
 * it starts at its top.
 */
public class Form extends Displayable {
	private final ArrayList<Item> items = new ArrayList<Item>();
	private ItemStateListener itemStateListener;
	/**
	 * Index of the focused item; with no items it stays 0, which matches nothing, so keys go
	 * straight to focus movement.
	 */
	private int focus;
	private int scroll;

	public Form(String title, Ticker ticker, Command[] commands, CommandListener listener, Item[] items, ItemStateListener itemStateListener) {
		super(false, title, ticker, commands, null, listener);
		this.itemStateListener = itemStateListener;
		for (int i = 0; items != null && i < items.length; i++) {
			append(items[i]);
		}
	}

	/**
	 * An item has one owner at a time; the owner is set under the lock before the item is added,
	 * and the returned index is its place at the end of the list.
	 */
	public int append(Item item) {
		if (item.owner != null) {
			throw new IllegalStateException("Form.append: элемент уже принадлежит форме.");
		}
		synchronized (items) {
			item.owner = this;
			items.add(item);
			invalidate();
			return items.size() - 1;
		}
	}

	public Item get(int itemNum) {
		synchronized (items) {
			return items.get(itemNum);
		}
	}

	public int size() {
		synchronized (items) {
			return items.size();
		}
	}

	public void setItemStateListener(ItemStateListener listener) {
		itemStateListener = listener;
	}

	void itemStateChanged(Item item) {
		ItemStateListener listener;
		if ((listener = itemStateListener) != null) {
			listener.itemStateChanged(item);
		}
	}

	void paintClientArea(Graphics g, int width, int height) {
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, width, height);
		synchronized (items) {
			// top adds up the heights of the items above the focus, each plus the two-pixel gap;
			// for example, items 20 and 30 high put focus 2 at top 54.
			int count = items.size(), top = 0;
			for (int i = 0; i < focus && i < count; i++) {
				top += items.get(i).getHeight(width) + 2;
			}
			if (focus < count) {
				int h = items.get(focus).getHeight(width);
				// The view jumps to the focused item's top when that top is above the view or the
				// item is taller than the view; otherwise it scrolls only as far as needed to show
				// the item's bottom, e.g. top 54, height 20, view 60, scroll 0 gives scroll 14.
				if (top < scroll || h > height) {
					scroll = top;
				} else if (top + h > scroll + height) {
					scroll = top + h - height;
				}
			}
			// The clip is saved so that the clip narrowed to each item's row can be put back
			// before the next item.
			int y = -scroll, clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
			for (int i = 0; i < count && y < height; i++) {
				Item item = items.get(i);
				int h = item.getHeight(width);
				// Items wholly above the view are not painted, but they still move y down.
				if (y + h > 0) {
					g.translate(0, y);
					g.clipRect(0, 0, width, h);
					item.paint(g, width, i == focus);
					g.translate(0, -y);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
				}
				y += h + 2;
			}
		}
	}

	/** A form shown starts at its top. */
	void showNotify() {
		focus = 0;
		scroll = 0;
	}

	void clientKeyEvent(int deviceKey, int hostKey, int type) {
		Item item;
		synchronized (items) {
			item = focus < items.size() ? items.get(focus) : null;
		}
		// An item that used the key keeps it from the form, so it can also take up and down for
		// itself.
		if (item != null && item.handleKey(deviceKey, hostKey, type == KEY_RELEASED)) {
			return;
		}
		if (type != KEY_RELEASED && (deviceKey == DEVICE_UP || deviceKey == DEVICE_DOWN)) {
			synchronized (items) {
				// The focus is clamped rather than wrapped: up on the first item and down on the
				// last leave it where it is.
				focus = Math.max(0, Math.min(focus + (deviceKey == DEVICE_UP ? -1 : 1), items.size() - 1));
			}
			invalidate();
		}
	}
}

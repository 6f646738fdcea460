/*
 * Keeps a value held between 0 and maxValue and paints it as a bar filled in proportion to value
 * over maxValue. An interactive gauge also prints the number and moves by one on each left or
 * right press or repeat, telling the form's listener only when the value really changed. Every
 * change, from the constructor or a key, goes through setValue, which clamps and repaints.
 */
package javax.microedition.lcdui;

/**
 * A bar showing value of 0 to maxValue; an interactive one moves with left and right.
 */
public class Gauge extends Item {
	private final boolean interactive;
	private int maxValue;
	private int value;

	public Gauge(String label, boolean interactive, int maxValue, int initialValue) {
		this(LAYOUT_DEFAULT, -1, -1, label, null, null, null, interactive, maxValue, initialValue);
	}

	public Gauge(int layout, int preferredWidth, int preferredHeight, String label, Command[] commands, Command defaultCommand, ItemCommandListener listener, boolean interactive, int maxValue, int initialValue) {
		super(layout, preferredWidth, preferredHeight, label, commands, defaultCommand, listener);
		// The maximum must be positive, because paintContent divides by it.
		if (maxValue <= 0) {
			throw new IllegalArgumentException("Gauge: параметр maxValue может быть только положительным.");
		}
		this.interactive = interactive;
		this.maxValue = maxValue;
		setValue(initialValue);
	}

	public int getValue() {
		return value;
	}

	/** Values outside 0 to the maximum are brought into it. */
	public void setValue(int value) {
		this.value = Math.max(0, Math.min(value, maxValue));
		invalidate();
	}

	public int getMaxValue() {
		return maxValue;
	}

	protected int getContentHeight(int width) {
		return Displayable.getSmallFont().getHeight() + 4;
	}

	protected void paintContent(Graphics g, int width, int height, boolean focused) {
		int barWidth = width - 8;
		g.setColor(Displayable.BAR);
		g.fillRect(4, 2, barWidth, height - 4);
		g.setColor(focused ? Displayable.MARK : Displayable.TEXT);
		// The product is taken as a long so barWidth times value cannot overflow an int; for
		// example, a bar 100 wide with value 3 of 10 fills 30 pixels.
		g.fillRect(4, 2, (int) ((long) barWidth * value / maxValue), height - 4);
		if (interactive) {
			g.setColor(focused ? Displayable.MARKED_TEXT : Displayable.TEXT);
			g.setFont(Displayable.getSmallFont());
			g.drawString(Integer.toString(value), 6, 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	protected boolean handleKey(int deviceKey, int hostKey, boolean released) {
		if (interactive && (deviceKey == Displayable.DEVICE_LEFT || deviceKey == Displayable.DEVICE_RIGHT)) {
			// Releases are used up without a change, so the form never sees left or right on an
			// interactive gauge; a press and a repeat both step the value.
			if (!released) {
				int old = value;
				setValue(value + (deviceKey == Displayable.DEVICE_LEFT ? -1 : 1));
				// At either end setValue clamps the step away, the value stays at old and no
				// listener is told.
				if (value != old) {
					notifyStateChanged();
				}
			}
			return true;
		}
		return super.handleKey(deviceKey, hostKey, released);
	}
}

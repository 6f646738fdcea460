/*
 * Keeps its elements in four parallel lists that insert, append and deleteAll always change
 * together, so one index names the same element in each. EXCLUSIVE and POPUP groups start with
 * their first element selected and cannot be deselected, so once they are non-empty exactly one
 * element stays chosen. Heights come from wrapping each label to the item width, and painting
 * walks the same rows, so layout and drawing agree. Key handling moves the mark or changes the
 * selection, then calls invalidate for a repaint and notifyStateChanged so listeners hear of the
 * change.
 */
package javax.microedition.lcdui;

import java.util.ArrayList;

/**
 * Elements to choose from. A POPUP shows its chosen element, select and right take the next one,
 * left the one before; EXCLUSIVE and MULTIPLE show every element with its mark, up and down move
 * among them and select chooses (EXCLUSIVE) or toggles (MULTIPLE) the one marked.
 */
public class ChoiceGroup extends Item implements Choice {
	/**
	 * One of EXCLUSIVE, MULTIPLE or POPUP; the constructor rejects IMPLICIT and any other value.
	 */
	private final int choiceType;
	/**
	 * These four lists always have equal size; a null font entry means the small system font.
	 */
	private final ArrayList<String> strings = new ArrayList<String>();
	private final ArrayList<Image> images = new ArrayList<Image>();
	private final ArrayList<Font> fonts = new ArrayList<Font>();
	private final ArrayList<Boolean> selected = new ArrayList<Boolean>();
	/** The element marked in an EXCLUSIVE or MULTIPLE group. */
	private int marked;

	/**
	 * When imageElements is given it must be at least as long as stringElements; a null string
	 * element throws from insert.
	 */
	public ChoiceGroup(int layout, String label, Command[] commands, ItemCommandListener listener, int choiceType, String[] stringElements, Image[] imageElements) {
		super(layout, -1, -1, label, commands, null, listener);
		if (choiceType != EXCLUSIVE && choiceType != MULTIPLE && choiceType != POPUP) {
			throw new IllegalArgumentException("ChoiceGroup: недопустимое значение параметра choiceType.");
		}
		this.choiceType = choiceType;
		for (int i = 0; stringElements != null && i < stringElements.length; i++) {
			append(stringElements[i], imageElements != null ? imageElements[i] : null);
		}
	}

	public int append(String string, Image image) {
		// The new element goes after the last, so its index is the old size.
		int index = strings.size();
		insert(index, string, image);
		return index;
	}

	public void insert(int elementNum, String string, Image image) {
		if (string == null) {
			throw new NullPointerException("ChoiceGroup.insert: параметр string равен нулевой ссылке.");
		}
		// An elementNum outside 0..size makes this first add throw before any list has changed.
		strings.add(elementNum, string);
		images.add(elementNum, image);
		fonts.add(elementNum, null);
		// An element is selected at insertion only when it is the first element of a non-MULTIPLE
		// group; later inserts, at any position, come in unselected.
		selected.add(elementNum, choiceType != MULTIPLE && strings.size() == 1);
		invalidate();
	}

	public void deleteAll() {
		strings.clear();
		images.clear();
		fonts.clear();
		selected.clear();
		// Reset so the mark does not point past the now empty list.
		marked = 0;
		invalidate();
	}

	public int size() {
		return strings.size();
	}

	public String getString(int elementNum) {
		return strings.get(elementNum);
	}

	public int getSelectedIndex() {
		// MULTIPLE groups always report -1; other groups report the first selected element, or -1
		// when empty.
		return choiceType == MULTIPLE ? -1 : selected.indexOf(Boolean.TRUE);
	}

	public boolean isSelected(int elementNum) {
		return selected.get(elementNum);
	}

	/** Choosing one element of an EXCLUSIVE or POPUP group takes the choice off the others. */
	public void setSelectedIndex(int elementNum, boolean select) {
		// The bounds are checked before any flag changes, for every group type.
		if (elementNum < 0 || elementNum >= selected.size()) {
			throw new IndexOutOfBoundsException("ChoiceGroup.setSelectedIndex: индекс выходит из диапазона.");
		}
		if (choiceType == MULTIPLE) {
			selected.set(elementNum, select);
		} else if (select) {
			// Every flag is rewritten, true only at elementNum.
			for (int i = selected.size(); i-- > 0;) {
				selected.set(i, i == elementNum);
			}
		}
		invalidate();
	}

	/** The element is drawn in font; null gives the default font back. */
	public void setFont(int elementNum, Font font) {
		// An index out of range throws from ArrayList.set before invalidate runs.
		fonts.set(elementNum, font);
		invalidate();
	}

	private Font getFont(int elementNum) {
		Font font = fonts.get(elementNum);
		return font != null ? font : Displayable.getSmallFont();
	}

	private String[] lines(int elementNum, int width) {
		// 22 pixels are kept left for the mark box at x 4 to 14 and the gap before the text at x
		// 20; a width of 100 wraps at 78.
		return wrap(strings.get(elementNum), getFont(elementNum), width - 22);
	}

	/**
	 * A popup is one line of the selected element's font plus 4; otherwise the rows add up, so
	 * with font height 12, rows of 1 and 2 lines give (12 + 2) + (24 + 2) = 40.
	 */
	protected int getContentHeight(int width) {
		if (choiceType == POPUP) {
			int index = getSelectedIndex();
			return (index >= 0 ? getFont(index).getHeight() : Displayable.getSmallFont().getHeight()) + 4;
		}
		int result = 0;
		for (int i = strings.size(); i-- > 0;) {
			result += lines(i, width).length * getFont(i).getHeight() + 2;
		}
		return result;
	}

	protected void paintContent(Graphics g, int width, int height, boolean focused) {
		if (choiceType == POPUP) {
			int index = getSelectedIndex();
			g.setColor(focused ? Displayable.MARK : Displayable.BAR);
			// The box is inset 2 pixels at each side and 1 at top and bottom; the chosen label
			// sits at x 6 and "<>" at the right edge.
			g.fillRect(2, 1, width - 4, height - 2);
			g.setColor(focused ? Displayable.MARKED_TEXT : Displayable.TEXT);
			if (index >= 0) {
				Font font = getFont(index);
				g.setFont(font);
				g.drawString(strings.get(index), 6, 3, Graphics.TOP | Graphics.LEFT);
			}
			g.setFont(Displayable.getSmallFont());
			g.drawString("<>", width - 4, 3, Graphics.TOP | Graphics.RIGHT);
			return;
		}
		int top = 0;
		for (int i = 0; i < strings.size(); i++) {
			Font font = getFont(i);
			String[] lines = lines(i, width);
			// The same row height as getContentHeight, so the rows fill exactly the height
			// reported.
			int h = lines.length * font.getHeight() + 2;
			boolean mark = focused && i == marked;
			if (mark) {
				g.setColor(Displayable.MARK);
				g.fillRect(0, top, width, h);
			}
			g.setColor(mark ? Displayable.MARKED_TEXT : Displayable.TEXT);
			if (choiceType == MULTIPLE) {
				// A square box marks MULTIPLE elements; arcs of 10 on a 10 by 10 box make a circle
				// for EXCLUSIVE.
				g.drawRoundRect(4, top + 3, 10, 10, 0, 0);
			} else {
				g.drawRoundRect(4, top + 3, 10, 10, 10, 10);
			}
			if (selected.get(i)) {
				// A selected element gets a 5 by 5 fill inside its box.
				g.fillRect(7, top + 6, 5, 5);
			}
			g.setFont(font);
			for (int l = 0; l < lines.length; l++) {
				g.drawString(lines[l], 20, top + 1 + l * font.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			top += h;
		}
	}

	protected boolean handleKey(int deviceKey, int hostKey, boolean released) {
		int count = strings.size();
		// An empty group hands every key to Item.handleKey.
		if (count == 0) {
			return super.handleKey(deviceKey, hostKey, released);
		}
		if (choiceType == POPUP) {
			// Left steps by count - 1, which modulo count is one back: with 3 elements and element
			// 0 chosen, (0 + 2) % 3 = 2. Other keys give 0 and go to Item.
			int step = deviceKey == Displayable.DEVICE_LEFT ? count - 1 : deviceKey == Displayable.DEVICE_RIGHT || deviceKey == Displayable.DEVICE_SELECT ? 1 : 0;
			if (step == 0) {
				return super.handleKey(deviceKey, hostKey, released);
			}
			// Only a non-release changes the choice; the release of the same key is still claimed
			// by returning true.
			if (!released) {
				// With no selection the step counts from element 0.
				setSelectedIndex((Math.max(getSelectedIndex(), 0) + step) % count, true);
				notifyStateChanged();
			}
			return true;
		}
		// Up and down are claimed only while the mark can move; at the first or last element they
		// fall through to Item.handleKey.
		if (deviceKey == Displayable.DEVICE_UP && marked > 0 || deviceKey == Displayable.DEVICE_DOWN && marked < count - 1) {
			if (!released) {
				marked += deviceKey == Displayable.DEVICE_UP ? -1 : 1;
				invalidate();
			}
			return true;
		}
		if (deviceKey == Displayable.DEVICE_SELECT) {
			if (!released) {
				// EXCLUSIVE always selects the marked element, while MULTIPLE flips its flag.
				setSelectedIndex(marked, choiceType == EXCLUSIVE || !selected.get(marked));
				notifyStateChanged();
			}
			return true;
		}
		return super.handleKey(deviceKey, hostKey, released);
	}
}

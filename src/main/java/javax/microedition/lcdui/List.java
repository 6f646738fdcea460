/*
 * Keeps four parallel lists of strings, images, fonts and selection flags that change together
 * under the strings lock, plus the marked index and the scroll offset. Painting works out the
 * scroll from the mark, draws only the rows in view, and draws each row as an optional check box
 * or radio button, an optional image and the text. Keys move the mark with wrap-around and turn
 * select into the default command or a change of selection through setSelectedIndex. Only an
 * IMPLICIT list passes the select command on as its default command.
 */
package javax.microedition.lcdui;

import java.util.ArrayList;

/**
 * A screen of elements, one under another. Up and down move the mark; select fires the select
 * command of an IMPLICIT list, chooses the marked element of an EXCLUSIVE one and toggles it in a
 * MULTIPLE one. An empty list shows its empty text.
 */
public class List extends Displayable implements Choice {
	public static final Command SELECT_COMMAND = new Command("Выбрать", Command.SCREEN, 0);

	private final int listType;
	private final String emptyText;
	private final ArrayList<String> strings = new ArrayList<String>();
	private final ArrayList<Image> images = new ArrayList<Image>();
	private final ArrayList<Font> fonts = new ArrayList<Font>();
	private final ArrayList<Boolean> selected = new ArrayList<Boolean>();
	private int marked;
	private int scroll;

	public List(boolean fullScreen, String title, Ticker ticker, Command[] commands, Command selectCommand, CommandListener listener, int listType, String[] stringElements, Image[] imageElements) {
		this(fullScreen, title, ticker, commands, selectCommand, listener, listType, stringElements, imageElements, null);
	}

	public List(boolean fullScreen, String title, Ticker ticker, Command[] commands, Command selectCommand, CommandListener listener, int listType, String[] stringElements, Image[] imageElements, String emptyText) {
		// Lists other than IMPLICIT get no default command; the list type is checked only after
		// the superclass constructor has run.
		super(fullScreen, title, ticker, commands, listType == IMPLICIT ? selectCommand : null, listener);
		if (listType != IMPLICIT && listType != EXCLUSIVE && listType != MULTIPLE) {
			throw new IllegalArgumentException("List: недопустимое значение параметра listType.");
		}
		this.listType = listType;
		this.emptyText = emptyText;
		for (int i = 0; stringElements != null && i < stringElements.length; i++) {
			// When imageElements is given, it is indexed along with stringElements and must be at
			// least as long.
			append(stringElements[i], imageElements != null ? imageElements[i] : null);
		}
	}

	public int append(String string, Image image) {
		int index;
		synchronized (strings) {
			index = strings.size();
		}
		insert(index, string, image);
		return index;
	}

	public void insert(int elementNum, String string, Image image) {
		if (string == null) {
			throw new NullPointerException("List.insert: параметр string равен нулевой ссылке.");
		}
		synchronized (strings) {
			strings.add(elementNum, string);
			images.add(elementNum, image);
			fonts.add(elementNum, null);
			// In an EXCLUSIVE list the first element added is chosen, so a new non-empty EXCLUSIVE
			// list starts with one choice; every other element starts unselected.
			selected.add(elementNum, listType == EXCLUSIVE && strings.size() == 1);
		}
		invalidate();
	}

	public void deleteAll() {
		synchronized (strings) {
			strings.clear();
			images.clear();
			fonts.clear();
			selected.clear();
			// The mark and the scroll are reset with the elements, so the next paint and key start
			// from the top.
			marked = 0;
			scroll = 0;
		}
		invalidate();
	}

	public int size() {
		synchronized (strings) {
			return strings.size();
		}
	}

	public String getString(int elementNum) {
		synchronized (strings) {
			return strings.get(elementNum);
		}
	}

	/** The marked element of an IMPLICIT list, the chosen one of an EXCLUSIVE list; -1 if none. */
	public int getSelectedIndex() {
		synchronized (strings) {
			if (listType == IMPLICIT) {
				// In an IMPLICIT list the mark is the selection.
				return strings.isEmpty() ? -1 : marked;
			}
			return listType == EXCLUSIVE ? selected.indexOf(Boolean.TRUE) : -1;
		}
	}

	public boolean isSelected(int elementNum) {
		synchronized (strings) {
			// An IMPLICIT list counts only the marked element, and the size check makes an empty
			// list report false for index 0.
			return listType == IMPLICIT ? elementNum == marked && elementNum < strings.size() : selected.get(elementNum);
		}
	}

	public void setSelectedIndex(int elementNum, boolean select) {
		synchronized (strings) {
			if (elementNum < 0 || elementNum >= strings.size()) {
				throw new IndexOutOfBoundsException("List.setSelectedIndex: индекс выходит из диапазона.");
			}
			// MULTIPLE changes only that flag; the other types move the mark on select, making it
			// the only chosen element of an EXCLUSIVE list and clearing every flag of an IMPLICIT
			// one, and they ignore select false.
			if (listType == MULTIPLE) {
				selected.set(elementNum, select);
			} else if (select) {
				marked = elementNum;
				for (int i = selected.size(); i-- > 0;) {
					selected.set(i, i == elementNum && listType == EXCLUSIVE);
				}
			}
		}
		invalidate();
	}

	public void setFont(int elementNum, Font font) {
		synchronized (strings) {
			fonts.set(elementNum, font);
		}
		invalidate();
	}

	private int getLineHeight(int index) {
		Font font = fonts.get(index);
		Image image = images.get(index);
		// A row is as high as the taller of its font and its image, plus 4; a 16-pixel font with a
		// 20-pixel image gives 24.
		return Math.max((font != null ? font : getFont()).getHeight(), image != null ? image.getHeight() : 0) + 4;
	}

	private static Font getFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	void paintClientArea(Graphics g, int width, int height) {
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, width, height);
		synchronized (strings) {
			int count = strings.size();
			if (count == 0) {
				if (emptyText != null) {
					g.setColor(TEXT);
					g.setFont(getFont());
					g.drawString(emptyText, width / 2, 4, Graphics.TOP | Graphics.HCENTER);
				}
				return;
			}
			// The list scrolls so that the marked element is in view.
			int top = 0;
			for (int i = 0; i < marked; i++) {
				top += getLineHeight(i);
			}
			// Scrolls as in Form, without the case of a row taller than the view; a marked row at
			// top 72 and 24 high in a view of 80 with scroll 0 gives scroll 16.
			if (top < scroll) {
				scroll = top;
			} else if (top + getLineHeight(marked) > scroll + height) {
				scroll = top + getLineHeight(marked) - height;
			}
			int y = -scroll;
			for (int i = 0; i < count && y < height; i++) {
				int h = getLineHeight(i);
				if (y + h > 0) {
					paintElement(g, i, y, width, h);
				}
				y += h;
			}
		}
	}

	private void paintElement(Graphics g, int index, int y, int width, int height) {
		boolean mark = index == marked;
		int left = 4;
		if (mark) {
			g.setColor(MARK);
			g.fillRect(0, y, width, height);
		}
		g.setColor(mark ? MARKED_TEXT : TEXT);
		if (listType != IMPLICIT) {
			// A 10-pixel box with arcs of 10 draws a circle for EXCLUSIVE and a square for
			// MULTIPLE, centred on the row.
			g.drawRoundRect(left, y + height / 2 - 5, 10, 10, listType == EXCLUSIVE ? 10 : 0, listType == EXCLUSIVE ? 10 : 0);
			if (selected.get(index)) {
				// A 5 by 5 square inside the box marks a selected element.
				g.fillRect(left + 3, y + height / 2 - 2, 5, 5);
			}
			left += 16;
		}
		Image image = images.get(index);
		if (image != null) {
			g.drawImage(image, left, y + 2, Graphics.TOP | Graphics.LEFT);
			left += image.getWidth() + 4;
		}
		Font font = fonts.get(index);
		g.setFont(font = font != null ? font : getFont());
		// The text is centred vertically in the row, which may be taller than the font because of
		// the image.
		g.drawString(strings.get(index), left, y + (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}

	void clientKeyEvent(int deviceKey, int hostKey, int type) {
		// Releases are ignored; repeats still move the mark, but select acts only on a press.
		if (type == KEY_RELEASED) {
			return;
		}
		int count = size();
		if (deviceKey == DEVICE_UP || deviceKey == DEVICE_DOWN) {
			if (count > 0) {
				synchronized (strings) {
					// The mark wraps: adding count minus 1 modulo count steps back one, so up from
					// 0 in a list of 5 goes to 4.
					marked = (marked + (deviceKey == DEVICE_UP ? count - 1 : 1)) % count;
				}
				invalidate();
			}
		} else if (deviceKey == DEVICE_SELECT && type == KEY_PRESSED) {
			if (listType == IMPLICIT) {
				if (defaultCommand != null) {
					fireCommand(defaultCommand);
				}
			} else if (count > 0) {
				// An EXCLUSIVE list always chooses the marked element; a MULTIPLE list toggles it.
				setSelectedIndex(marked, listType == EXCLUSIVE || !isSelected(marked));
			}
		}
	}
}

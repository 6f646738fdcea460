/*
 * As both buttons share one command, the item command listener can tell them apart by comparing
 * the item with getApplyButton or getBackButton; the two fields keep them for that.
 */
package malik.emulator.midp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

/**
 * A settings form: a help text above the caller's items and the "apply" and "back" buttons under
 * them, whose item command is List.SELECT_COMMAND. get and size see only the caller's items.
 */
public class FormSettings extends Form {
	private final StringItem applyButton;
	private final StringItem backButton;

	public FormSettings(String title, Ticker ticker, Command[] commands, CommandListener listener, String help, Item[] items, ItemCommandListener itemCommandListener, ItemStateListener itemStateListener) {
		// The help text is form item 0, a plain string item in the small system font; the caller's
		// items follow it in order.
		super(title, ticker, commands, listener, new Item[] { new StringItem(Item.LAYOUT_DEFAULT, -1, -1, null, null, null, null, help, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), Item.PLAIN) }, itemStateListener);
		for (int i = 0; i < items.length; i++) {
			append(items[i]);
		}
		append(applyButton = new StringItem(Item.LAYOUT_CENTER, -1, -1, null, null, List.SELECT_COMMAND, itemCommandListener, "Применить", null, Item.BUTTON));
		append(backButton = new StringItem(Item.LAYOUT_CENTER, -1, -1, null, null, List.SELECT_COMMAND, itemCommandListener, "Назад", null, Item.BUTTON));
	}

	public Item getApplyButton() {
		return applyButton;
	}

	public Item getBackButton() {
		return backButton;
	}

	public Item get(int itemNum) {
		if (itemNum < 0 || itemNum >= size()) {
			throw new IndexOutOfBoundsException("FormSettings.get: индекс выходит из диапазона.");
		}
		// Caller index 0 is form item 1, past the help text, so get(1) returns form item 2.
		return super.get(itemNum + 1);
	}

	public int size() {
		// With two caller items the form holds five, help text and buttons included, so size
		// returns 2.
		return super.size() - 3;
	}
}

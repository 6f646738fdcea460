package malik.emulator.microedition.system;

import javax.microedition.lcdui.StringItem;

/**
 * <code>SystemStringItem</code> расширяет класс {@link StringItem}, позволяя
 * дописывать к его тексту новые строки.
 */
final class SystemStringItem extends StringItem implements ManagerStringList {

	/**
	 * Конструктор <code>SystemStringItem</code> создаёт элемент с указанной
	 * меткой и без текста.
	 * @param label метка элемента
	 */
	public SystemStringItem(String label) {
		super(label, null);
	}

	public void add(String string) {
		// Null is skipped because concat would throw on it.
		if (string == null) {
			return;
		}
		String currentString = getText();
		if (currentString == null) {
			currentString = "";
		}
		// Every added line begins with a newline and a space, the first one included. For example,
		// adding "a" and then "b" gives "\n a\n b".
		setText(currentString.concat("\n ".concat(string)));
	}
}

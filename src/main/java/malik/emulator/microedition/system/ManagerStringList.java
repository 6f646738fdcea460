package malik.emulator.microedition.system;

/**
 * Список строк, в который можно добавлять новые строки.
 * @see #add(String)
 */
public interface ManagerStringList {

	/**
	 * Добавить строку к списку.
	 * @param string строка для отображения на экране
	 */
	void add(String string);
}

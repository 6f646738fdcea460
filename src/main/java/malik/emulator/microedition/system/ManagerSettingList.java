package malik.emulator.microedition.system;

import javax.microedition.lcdui.Image;

/**
 * Each entry is added with a name and optionally an icon. Both add methods return the number of
 * the added entry.
 */
public interface ManagerSettingList {
	/**
	 * Добавить параметр к списку параметров.
	 * @param string название параметра
	 * @return номер добавленного параметра
	 */
	int add(String string);

	/**
	 * Добавить параметр к списку параметров с указанием значка-изображения.
	 * @param string название параметра
	 * @param image значок-изображение
	 * @return номер добавленного параметра
	 */
	int add(String string, Image image);
}

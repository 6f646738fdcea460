/*
 * The element-list operations of a choice together with its four type constants; an implementation
 * decides which types it accepts and how selecting elements behaves.
 */
package javax.microedition.lcdui;

public interface Choice {
	public static final int EXCLUSIVE = 1;
	public static final int MULTIPLE = 2;
	public static final int IMPLICIT = 3;
	public static final int POPUP = 4;

	public int append(String string, Image image);
	public void insert(int elementNum, String string, Image image);
	public void deleteAll();
	public int size();
	public String getString(int elementNum);
	public int getSelectedIndex();
	public boolean isSelected(int elementNum);
	public void setSelectedIndex(int elementNum, boolean selected);
	public void setFont(int elementNum, Font font);
}

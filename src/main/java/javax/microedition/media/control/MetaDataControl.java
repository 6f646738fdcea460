/*
 * A control listing metadata keys and the value under each.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MetaDataControl extends Control {
	public String[] getKeys();
	public String getKeyValue(String key);
}

/*
 * Message contract: an address that can be read or set, and a read-only timestamp.
 */
package javax.wireless.messaging;

import java.util.Date;

public interface Message {
	public String getAddress();

	public void setAddress(String address);

	public Date getTimestamp();
}

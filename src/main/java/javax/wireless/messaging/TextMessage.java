/*
 * Message whose payload is a String, read and set whole.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	public String getPayloadText();

	public void setPayloadText(String data);
}

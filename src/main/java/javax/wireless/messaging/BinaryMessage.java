/*
 * Message whose payload is a byte array, read and set whole.
 */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
	public byte[] getPayloadData();

	public void setPayloadData(byte[] data);
}

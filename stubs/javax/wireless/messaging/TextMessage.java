package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API's TextMessage (no registry serves that API):
 * an address and a text.
 */
public interface TextMessage
{
	void setAddress(String address);

	void setPayloadText(String text);
}

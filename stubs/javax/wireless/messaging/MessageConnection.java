package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the Wireless Messaging API's MessageConnection (no registry serves that API):
 * makes a text message and sends it.
 */
public interface MessageConnection extends Connection
{
	/**
	 * Returns TextMessage directly, where the real API returns Message.
	 */
	TextMessage newMessage(String type);

	void send(TextMessage message) throws IOException;
}

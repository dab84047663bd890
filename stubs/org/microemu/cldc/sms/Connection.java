package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone network behind "sms://" connections, found by MicroEmulator's
 * Connector: sending a message writes its address and text as a line on standard output.
 */
public class Connection implements ConnectionImplementation, MessageConnection
{
	private boolean open;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
	{
		Connection connection = new Connection();
		connection.open = true;
		return connection;
	}

	public TextMessage newMessage(String type)
	{
		return new Message();
	}

	public void send(TextMessage message) throws IOException
	{
		if (!open)
		{
			throw new IOException("connection closed");
		}
		Message m = (Message) message;
		System.out.println("SMS to " + m.address + ": " + m.text);
	}

	public void close()
	{
		open = false;
	}

	private static final class Message implements TextMessage
	{
		String address;
		String text;

		public void setAddress(String address)
		{
			this.address = address;
		}

		public void setPayloadText(String text)
		{
			this.text = text;
		}
	}
}

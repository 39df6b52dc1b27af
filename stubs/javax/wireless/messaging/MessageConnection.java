/* Stand-in for the phone's JSR-120 messaging API (javax.wireless.messaging), members the program calls.
   Connector.open("sms://...") hands out org.microemu.cldc.sms.Connection, the loopback SMS service. */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
	String TEXT_MESSAGE = "text";
	String BINARY_MESSAGE = "binary";

	Message newMessage(String type, String address);

	void send(Message msg) throws IOException;

	Message receive() throws IOException;

	void setMessageListener(MessageListener l) throws IOException;
}

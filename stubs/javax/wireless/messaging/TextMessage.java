/* Stand-in for the phone's JSR-120 messaging API (javax.wireless.messaging), members the program calls. */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	String getPayloadText();

	void setPayloadText(String data);
}

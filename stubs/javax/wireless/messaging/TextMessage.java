// The shape of the Wireless Messaging API's TextMessage, with only the members the game calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
  void setPayloadText(String text);
}

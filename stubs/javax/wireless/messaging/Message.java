// The shape of the Wireless Messaging API's Message, with only the members the game calls.
package javax.wireless.messaging;

public interface Message {
  void setAddress(String address);
}

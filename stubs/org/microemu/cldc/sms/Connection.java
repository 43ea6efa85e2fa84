// A stand-in for the phone's SMS billing, opened by MicroEmulator's Connector for sms:// URLs.
// It answers unpaid: every send is refused as on a phone that is not allowed to send.
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
  private String address;

  public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
    address = name;
    return this;
  }

  public Message newMessage(String type) {
    SmsMessage message = new SmsMessage();
    message.address = address;
    return message;
  }

  public void send(Message message) {
    throw new SecurityException("not allowed to send a message to " + ((SmsMessage) message).address);
  }

  public void close() {
  }

  static class SmsMessage implements TextMessage {
    String address;
    String text;

    public void setAddress(String address) {
      this.address = address;
    }

    public void setPayloadText(String text) {
      this.text = text;
    }
  }
}

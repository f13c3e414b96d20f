/*
 * Pairs a Message with the users who sent and received it. parse needs all three nested objects:
 * getJSONObject throws JSONException when Sender, Recipient or Message is missing or not an
 * object, so one bad item fails the whole call instead of leaving a field null.
 */
package mam.reader.ilibrary.model.message;

import org.json.JSONException;
import org.json.JSONObject;

import mam.reader.ilibrary.model.user.User;

/**
 * One message of a conversation. JSON: {"Sender":{User}, "Recipient":{User}, "Message":{Message}}
 */
public class MessageItem {

    User sender, recipient;
    Message message;

    public static MessageItem parse(JSONObject json) throws JSONException {
        MessageItem m = new MessageItem();
        m.sender = User.parse(json.getJSONObject("Sender"));
        m.recipient = User.parse(json.getJSONObject("Recipient"));
        m.message = Message.parse(json.getJSONObject("Message"));
        return m;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public void setRecipient(User recipient) {
        this.recipient = recipient;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }
}

/*
 * One chat message as the server sends it: sender and recipient ids, the text, the creation time
 * and an elapsed-time label, with the times kept as the strings the JSON gives. parse fills every
 * field, and the setters let callers build or change a message locally.
 */
package mam.reader.ilibrary.model.message;

import org.json.JSONObject;

import mam.reader.ilibrary.util.Parse;

/**
 * JSON: {"id":1, "sender_id":1, "recipient_id":2, "message":"", "created":"2020-01-31 13:45:00",
 * "elapsed_time":"5 minutes ago"}
 */
public class Message {

    long id;
    int senderId, recipientId;
    String message, created, elapsedTime;

    public static Message parse(JSONObject json) {
        Message m = new Message();
        // Read with optLong, unlike the int ids. A missing or non-numeric id becomes 0, and values
        // beyond int range still fit.
        m.id = json.optLong("id");
        m.senderId = Parse.getInt(json, "sender_id");
        m.recipientId = Parse.getInt(json, "recipient_id");
        m.message = Parse.getString(json, "message");
        m.created = Parse.getString(json, "created");
        m.elapsedTime = Parse.getString(json, "elapsed_time");
        return m;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public void setRecipientId(int recipientId) {
        this.recipientId = recipientId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCreated() {
        return created;
    }

    public void setElapsedTime(String elapsedTime) {
        this.elapsedTime = elapsedTime;
    }
}

package mam.reader.ilibrary.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a live message event. Its data is JSON {"default":"<message text>", ...}; data that is not
 * JSON is taken as the text itself.
 */
public class EventSourceParser {

    String defaultMessage;

    public EventSourceParser(String data) {
        try {
            defaultMessage = new JSONObject(data).optString("default");
        } catch (JSONException e) {
            defaultMessage = data;
        }
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }
}

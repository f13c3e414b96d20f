/*
 * Keeps only the text of a report reason. Parse, spelled with a capital P like the helper class,
 * reads nothing but the reason key.
 */
package mam.reader.ilibrary.model.reason;

import org.json.JSONObject;

import mam.reader.ilibrary.util.Parse;

/**
 * A reason to report something. JSON: {"id":1, "reason":""}
 */
public class Reason {

    String reason;

    public static Reason Parse(JSONObject json) {
        Reason r = new Reason();
        r.reason = Parse.getString(json, "reason");
        return r;
    }

    public String getReason() {
        return reason;
    }
}

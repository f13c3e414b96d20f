package mam.reader.ilibrary.util;

import org.json.JSONObject;

/**
 * Lenient JSON readers for the model parsers.
 */
public class Parse {

    public static int getInt(JSONObject json, String key) {
        return json.optInt(key);
    }

    /** The value as text, "" when the key is missing or null. */
    public static String getString(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key);
    }

    /** The value as text, null when the key is missing or null. */
    public static String getNullableString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}

package mam.reader.ilibrary.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import mam.reader.ilibrary.API.API;

/**
 * Reads the parts of a server reply: {"meta":{"code":200,"error_message":...},
 * "data":{"current_page":1,"num_pages":3,"total_result":42,"offset":0,"data":[...]}}.
 * A missing part reads as empty (an empty object or array, 0 or ""), never as an exception.
 */
public class ResponseParser {

    private final JSONObject response;

    public ResponseParser(Context context, JSONObject response) {
        this.response = response;
    }

    public JSONObject getMeta() {
        JSONObject meta = response.optJSONObject(API.RESPONSE.META);
        return meta != null ? meta : new JSONObject();
    }

    public int getStatusCode() {
        return getMeta().optInt(API.RESPONSE.CODE);
    }

    /** The error message as text; when the server sends a list of messages, the first one. */
    public String getErrorMessageString() {
        JSONArray messages = getMeta().optJSONArray(API.RESPONSE.ERROR_MESSAGE);
        if (messages != null) {
            return messages.optString(0);
        }
        return getMeta().optString(API.RESPONSE.ERROR_MESSAGE);
    }

    public JSONObject getDataObject() {
        JSONObject data = response.optJSONObject(API.RESPONSE.DATA);
        return data != null ? data : new JSONObject();
    }

    public JSONArray getDataArray() {
        JSONArray data = response.optJSONArray(API.RESPONSE.DATA);
        return data != null ? data : new JSONArray();
    }

    /** "data" as text: a JSON boolean true reads as "true". */
    public String getDataString() {
        return response.optString(API.RESPONSE.DATA);
    }

    public JSONArray getDataDataArray() {
        JSONArray data = getDataObject().optJSONArray(API.RESPONSE.DATA);
        return data != null ? data : new JSONArray();
    }

    public int getCurrentPage() {
        return getDataObject().optInt("current_page");
    }

    public int getTotalResult() {
        return getDataObject().optInt("total_result");
    }

    public int getNumPages() {
        return getDataObject().optInt("num_pages");
    }

    /** Index of the first item of data.data to show (0 when absent). */
    public int getOffset() {
        return getDataObject().optInt("offset", 0);
    }
}

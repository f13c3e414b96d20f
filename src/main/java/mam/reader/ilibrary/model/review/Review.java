/*
 * A review text together with its author. parse throws JSONException when User is missing or not
 * an object, while the text goes through the Parse helper.
 */
package mam.reader.ilibrary.model.review;

import org.json.JSONException;
import org.json.JSONObject;

import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.util.Parse;

/**
 * A reader's review of a book. JSON: {"id":1, "User":{User}, "review":""}
 */
public class Review {

    User user;
    String review;

    public static Review parse(JSONObject json) throws JSONException {
        Review r = new Review();
        r.user = User.parse(json.getJSONObject("User"));
        r.review = Parse.getString(json, "review");
        return r;
    }

    public User getUser() {
        return user;
    }

    public String getReview() {
        return review;
    }
}

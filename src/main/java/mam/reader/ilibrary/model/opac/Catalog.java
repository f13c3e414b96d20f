/*
 * Holds one catalogue item or loan of the physical library. The late days and the penalty arrive
 * as strings and are kept as strings. ShelfLoanFragment fills its grid with these, and
 * PhysicalLibraryMain passes their id and profile link on to the detail page.
 */
package mam.reader.ilibrary.model.opac;

import org.json.JSONObject;

import mam.reader.ilibrary.util.Parse;

/**
 * A physical library's catalogue item (or a loan of one). JSON: {"id":1, "title":"", "author":"",
 * "cover":"url", "url_profile":"url", "go_book":false, "late_days":"0",
 * "amount_of_penalty":"5000" or null}
 */
public class Catalog {

    int id;
    String title, author, cover, urlProfile, lateDays, amountOfPenalty;
    boolean goBook;

    public static Catalog parse(JSONObject json) {
        Catalog c = new Catalog();
        c.id = Parse.getInt(json, "id");
        c.title = Parse.getString(json, "title");
        c.author = Parse.getString(json, "author");
        c.cover = Parse.getString(json, "cover");
        c.urlProfile = Parse.getString(json, "url_profile");
        // optBoolean gives false when go_book is absent or not a boolean.
        c.goBook = json.optBoolean("go_book");
        // isNull is true for a JSON null and for an absent key, and both give "0", so this field
        // is never null. For example, "late_days":null gives "0" and "late_days":"3" gives "3".
        c.lateDays = json.isNull("late_days") ? "0" : json.optString("late_days");
        c.amountOfPenalty = Parse.getNullableString(json, "amount_of_penalty");
        return c;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getCover() {
        return cover;
    }

    public String getUrlProfile() {
        return urlProfile;
    }

    public boolean isGoBook() {
        return goBook;
    }

    public String getLateDays() {
        return lateDays;
    }

    public String getAmountOfPenalty() {
        return amountOfPenalty;
    }
}

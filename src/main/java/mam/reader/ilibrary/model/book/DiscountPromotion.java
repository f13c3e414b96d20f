/*
 * Holds a book's discount badge parsed from JSON and passed between components as a Parcelable.
 * CREATOR fills the fields directly in the order writeToParcel writes them.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import mam.reader.ilibrary.util.Parse;

/**
 * JSON: {"value":"20", "background":"#ff0000" or an image url, "end":"2020-01-31 23:59:59"}
 */
public class DiscountPromotion implements Parcelable {

    /**
     * All three stay strings as received; parse converts neither the value nor the end time, so
     * callers do any number or date parsing.
     */
    String value, background, end;

    public static DiscountPromotion parse(JSONObject json) {
        DiscountPromotion d = new DiscountPromotion();
        d.value = Parse.getString(json, "value");
        d.background = Parse.getString(json, "background");
        d.end = Parse.getString(json, "end");
        return d;
    }

    public String getValue() {
        return value;
    }

    public String getBackground() {
        return background;
    }

    public String getEnd() {
        return end;
    }

    public DiscountPromotion() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(background);
        dest.writeString(end);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads value, background and end in writeToParcel's order; reordering either side swaps the
     * strings silently.
     */
    public static final Creator<DiscountPromotion> CREATOR = new Creator<DiscountPromotion>() {
        public DiscountPromotion createFromParcel(Parcel in) {
            DiscountPromotion d = new DiscountPromotion();
            d.value = in.readString();
            d.background = in.readString();
            d.end = in.readString();
            return d;
        }

        public DiscountPromotion[] newArray(int size) {
            return new DiscountPromotion[size];
        }
    };
}

/*
 * Holds only the pricing id of a rental option, read from JSON with optLong (0 when absent) and
 * carried through a Parcel as a single long.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The price a book is rented at. JSON: {"id":1}
 */
public class Pricing implements Parcelable {

    long id;

    public static Pricing parse(JSONObject json) {
        Pricing p = new Pricing();
        p.id = json.optLong("id");
        return p;
    }

    public long getId() {
        return id;
    }

    public Pricing() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Pricing> CREATOR = new Creator<Pricing>() {
        // There is no Parcel constructor; CREATOR builds an empty Pricing and sets id from the one
        // long written.
        public Pricing createFromParcel(Parcel in) {
            Pricing p = new Pricing();
            p.id = in.readLong();
            return p;
        }

        public Pricing[] newArray(int size) {
            return new Pricing[size];
        }
    };
}

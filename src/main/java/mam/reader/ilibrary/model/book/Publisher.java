/*
 * Holds a publisher's name parsed from JSON and passed between components as a Parcelable. The
 * single string is written by writeToParcel and read back by the protected Parcel constructor.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import mam.reader.ilibrary.util.Parse;

/**
 * JSON: {"name":""}
 */
public class Publisher implements Parcelable {

    String name;

    public static Publisher parse(JSONObject json) {
        Publisher p = new Publisher();
        // Parse.getString reads the name; the model adds no default of its own.
        p.name = Parse.getString(json, "name");
        return p;
    }

    public String getName() {
        return name;
    }

    public Publisher() {
    }

    protected Publisher(Parcel in) {
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Publisher> CREATOR = new Creator<Publisher>() {
        public Publisher createFromParcel(Parcel in) {
            return new Publisher(in);
        }

        public Publisher[] newArray(int size) {
            return new Publisher[size];
        }
    };
}

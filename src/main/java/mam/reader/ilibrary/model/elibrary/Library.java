/*
 * Describes one library (id, name, logo, profile link, available copies and membership), parsed
 * from JSON and passed between components as a Parcelable. parse reads each key through the
 * project's Parse helpers, except is_member. optBoolean turns is_member into false when it is
 * absent or not a boolean. The parcel constructor and writeToParcel share one field order: the two
 * ints, then the three strings, then the flag as 1 or 0.
 */
package mam.reader.ilibrary.model.elibrary;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import mam.reader.ilibrary.util.Parse;

/**
 * JSON: {"id":1, "name":"", "logo":"url", "url_profile":"url", "available_copy":2, "is_member":false}
 */
public class Library implements Parcelable {

    int id, availableCopy;
    String name, logo, urlProfile;
    boolean member;

    public static Library parse(JSONObject json) {
        Library l = new Library();
        l.id = Parse.getInt(json, "id");
        l.name = Parse.getString(json, "name");
        // Uses getNullableString, the same helper Catalog and Copy use for keys their JSON may
        // leave null.
        l.logo = Parse.getNullableString(json, "logo");
        l.urlProfile = Parse.getString(json, "url_profile");
        l.availableCopy = Parse.getInt(json, "available_copy");
        l.member = json.optBoolean("is_member");
        return l;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getUrlProfile() {
        return urlProfile;
    }

    public int getAvailableCopy() {
        return availableCopy;
    }

    public boolean isMember() {
        return member;
    }

    public Library() {
    }

    /**
     * Reads id and availableCopy first, then the three strings, then the flag, which mirrors
     * writeToParcel. Any change must be made on both sides.
     */
    protected Library(Parcel in) {
        id = in.readInt();
        availableCopy = in.readInt();
        name = in.readString();
        logo = in.readString();
        urlProfile = in.readString();
        member = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(availableCopy);
        dest.writeString(name);
        dest.writeString(logo);
        dest.writeString(urlProfile);
        dest.writeInt(member ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Library> CREATOR = new Creator<Library>() {
        public Library createFromParcel(Parcel in) {
            return new Library(in);
        }

        public Library[] newArray(int size) {
            return new Library[size];
        }
    };
}

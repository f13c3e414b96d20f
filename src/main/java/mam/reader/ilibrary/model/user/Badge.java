/*
 * A badge a user holds: name, image link and description, parsed from JSON and passed through
 * parcels. Profile builds both its single badge and its badge list with this parse. The CREATOR
 * reads the three strings in the order writeToParcel writes them, so the two must change together.
 */
package mam.reader.ilibrary.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import mam.reader.ilibrary.util.Parse;

/**
 * JSON: {"name":"", "image":"url", "description":""}
 */
public class Badge implements Parcelable {

    String name, image, description;

    public static Badge parse(JSONObject json) {
        Badge b = new Badge();
        b.name = Parse.getString(json, "name");
        b.image = Parse.getString(json, "image");
        b.description = Parse.getString(json, "description");
        return b;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public Badge() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(image);
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Badge> CREATOR = new Creator<Badge>() {
        // Fills a new Badge through the public constructor instead of a parcel constructor. It
        // reads name, image and description in write order.
        public Badge createFromParcel(Parcel in) {
            Badge b = new Badge();
            b.name = in.readString();
            b.image = in.readString();
            b.description = in.readString();
            return b;
        }

        public Badge[] newArray(int size) {
            return new Badge[size];
        }
    };
}

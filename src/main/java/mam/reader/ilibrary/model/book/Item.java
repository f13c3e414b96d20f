/*
 * Holds the user's copy of a book as parsed from JSON, or as filled in field by field through the
 * setters. It is passed between components as a Parcelable with a fixed field order.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import mam.reader.ilibrary.util.Parse;

/**
 * The user's copy of a book. JSON: {"id":1, "out":"http://.../book.zip", "pass":"",
 * "security_version":0, "library_id":1, "elapsed_time":"3 days left" or null, "end":"2020-01-31" or null,
 * "remaining_days":3, "read_percentage":25.0}. The has-book reply sets out, pass, security_version,
 * library_id and key one by one.
 */
public class Item implements Parcelable {

    long id;
    /**
     * key is never set by parse; only setKey and the Parcel constructor assign it, so a parsed
     * Item has key null.
     */
    String out, pass, key, elapsedTime, end;
    int securityVersion, libraryId, remainingDays;
    float readPercentage;

    public Item() {
    }

    /**
     * Missing numbers fall back to 0 (optLong, Parse.getInt, or optDouble with default 0).
     * read_percentage 25.0 becomes 25.0f after the cast, and elapsed_time and end use
     * getNullableString.
     */
    public static Item parse(JSONObject json) {
        Item i = new Item();
        i.id = json.optLong("id");
        i.out = Parse.getString(json, "out");
        i.pass = Parse.getString(json, "pass");
        i.securityVersion = Parse.getInt(json, "security_version");
        i.libraryId = Parse.getInt(json, "library_id");
        i.elapsedTime = Parse.getNullableString(json, "elapsed_time");
        i.end = Parse.getNullableString(json, "end");
        i.remainingDays = Parse.getInt(json, "remaining_days");
        i.readPercentage = (float) json.optDouble("read_percentage", 0);
        return i;
    }

    public long getId() {
        return id;
    }

    public String getOut() {
        return out;
    }

    public void setOut(String out) {
        this.out = out;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public int getSecurityVersion() {
        return securityVersion;
    }

    public void setSecurityVersion(int securityVersion) {
        this.securityVersion = securityVersion;
    }

    public int getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(int libraryId) {
        this.libraryId = libraryId;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getElapsedTime() {
        return elapsedTime;
    }

    public String getEnd() {
        return end;
    }

    public int getRemainingDays() {
        return remainingDays;
    }

    public float getReadPercentage() {
        return readPercentage;
    }

    /**
     * The reads follow writeToParcel exactly: long, five strings, three ints, then a float. key is
     * included so values set through setKey survive the parcel.
     */
    protected Item(Parcel in) {
        id = in.readLong();
        out = in.readString();
        pass = in.readString();
        key = in.readString();
        elapsedTime = in.readString();
        end = in.readString();
        securityVersion = in.readInt();
        libraryId = in.readInt();
        remainingDays = in.readInt();
        readPercentage = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(out);
        dest.writeString(pass);
        dest.writeString(key);
        dest.writeString(elapsedTime);
        dest.writeString(end);
        dest.writeInt(securityVersion);
        dest.writeInt(libraryId);
        dest.writeInt(remainingDays);
        dest.writeFloat(readPercentage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        public Item[] newArray(int size) {
            return new Item[size];
        }
    };
}

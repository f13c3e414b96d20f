/*
 * Holds an author built from JSON by parse and passed between components as a Parcelable. The
 * Parcel constructor reads id, name and avatar in the order writeToParcel writes them, so both
 * must change together.
 */
package mam.reader.ilibrary.model.author;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import mam.reader.ilibrary.util.Parse;

/**
 * JSON: {"id":1, "name":"", "avatar":"url"}
 */
public class Author implements Parcelable {

    long id;
    String name, avatar;

    public Author() {
    }

    public static Author parse(JSONObject json) {
        Author a = new Author();
        // optLong yields 0 when "id" is absent, so an author without an id gets 0 rather than an
        // exception.
        a.id = json.optLong("id");
        a.name = Parse.getString(json, "name");
        a.avatar = Parse.getString(json, "avatar");
        return a;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * The reads must stay in step with writeToParcel: long, then two strings.
     */
    protected Author(Parcel in) {
        id = in.readLong();
        name = in.readString();
        avatar = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(avatar);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Author> CREATOR = new Creator<Author>() {
        public Author createFromParcel(Parcel in) {
            return new Author(in);
        }

        public Author[] newArray(int size) {
            return new Author[size];
        }
    };
}

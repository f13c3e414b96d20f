/*
 * A user record used by profiles, messages and reviews. parse copies the id and six strings
 * through the Parse helpers. The setters for id, username, name and avatar let callers update a
 * record in place. As a Parcelable it writes the id, then username, name, avatar, address, about
 * and phone, and the protected constructor reads them back in that same order.
 */
package mam.reader.ilibrary.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import mam.reader.ilibrary.util.Parse;

/**
 * JSON: {"id":1, "username":"user@mail.example", "name":"", "avatar":"url", "address":"",
 * "about":"", "phone":""}
 */
public class User implements Parcelable {

    int id;
    String username, name, avatar, address, about, phone;

    /**
     * No-argument constructor used by parse; it also lets callers build a User through the
     * setters.
     */
    public User() {
    }

    public static User parse(JSONObject json) {
        User u = new User();
        u.id = Parse.getInt(json, "id");
        u.username = Parse.getString(json, "username");
        u.name = Parse.getString(json, "name");
        u.avatar = Parse.getString(json, "avatar");
        u.address = Parse.getString(json, "address");
        u.about = Parse.getString(json, "about");
        u.phone = Parse.getString(json, "phone");
        return u;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    public String getAddress() {
        return address;
    }

    public String getAbout() {
        return about;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Called by CREATOR. Its seven reads must match writeToParcel one for one, so a new field has
     * to be added at the same position on both sides, or every later string shifts.
     */
    protected User(Parcel in) {
        id = in.readInt();
        username = in.readString();
        name = in.readString();
        avatar = in.readString();
        address = in.readString();
        about = in.readString();
        phone = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(username);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(address);
        dest.writeString(about);
        dest.writeString(phone);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        public User[] newArray(int size) {
            return new User[size];
        }
    };
}

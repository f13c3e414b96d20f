/*
 * Holds only the id of the user's queue entry for a book. It is read from JSON with optLong,
 * giving 0 when absent, and carried through a Parcel as one long.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The user's place in a book's queue. JSON: {"id":1}
 */
public class Queue implements Parcelable {

    long id;

    public static Queue parse(JSONObject json) {
        Queue q = new Queue();
        q.id = json.optLong("id");
        return q;
    }

    public long getId() {
        return id;
    }

    public Queue() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Queue> CREATOR = new Creator<Queue>() {
        public Queue createFromParcel(Parcel in) {
            // CREATOR rebuilds the object from the single long that writeToParcel writes.
            Queue q = new Queue();
            q.id = in.readLong();
            return q;
        }

        public Queue[] newArray(int size) {
            return new Queue[size];
        }
    };
}

/*
 * Counts of books, copies and members of a library, parsed from JSON through the Parse helpers and
 * sent through parcels as three ints.
 */
package mam.reader.ilibrary.model.elibrary;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import mam.reader.ilibrary.util.Parse;

/**
 * JSON: {"total_books":0, "total_copies":0, "total_members":0}
 */
public class LibraryStatistic implements Parcelable {

    int totalBooks, totalCopies, totalMembers;

    public static LibraryStatistic parse(JSONObject json) {
        LibraryStatistic s = new LibraryStatistic();
        s.totalBooks = Parse.getInt(json, "total_books");
        s.totalCopies = Parse.getInt(json, "total_copies");
        s.totalMembers = Parse.getInt(json, "total_members");
        return s;
    }

    public int getTotalBooks() {
        return totalBooks;
    }

    public int getTotalCopies() {
        return totalCopies;
    }

    public int getTotalMembers() {
        return totalMembers;
    }

    public LibraryStatistic() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(totalBooks);
        dest.writeInt(totalCopies);
        dest.writeInt(totalMembers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LibraryStatistic> CREATOR = new Creator<LibraryStatistic>() {
        // Builds the object with the public constructor and fills the fields directly. It reads
        // books, copies and members in the same order writeToParcel writes them; swapping one side
        // would silently swap the counts.
        public LibraryStatistic createFromParcel(Parcel in) {
            LibraryStatistic s = new LibraryStatistic();
            s.totalBooks = in.readInt();
            s.totalCopies = in.readInt();
            s.totalMembers = in.readInt();
            return s;
        }

        public LibraryStatistic[] newArray(int size) {
            return new LibraryStatistic[size];
        }
    };
}

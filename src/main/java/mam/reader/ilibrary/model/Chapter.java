/*
 * Holds one table-of-contents entry and passes it between components as a Parcelable.
 * writeToParcel writes title, page and level, and CREATOR reads them back in that same order
 * through the constructor.
 */
package mam.reader.ilibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chapter in the table of contents of a book: title, page and nesting level (1 = top).
 */
public class Chapter implements Parcelable {

    String title;
    int page, level;

    public Chapter(String title, int page, int level) {
        this.title = title;
        this.page = page;
        this.level = level;
    }

    public String getTitle() {
        return title;
    }

    public int getPage() {
        return page;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(page);
        dest.writeInt(level);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Chapter> CREATOR = new Creator<Chapter>() {
        public Chapter createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readInt becomes page and the
            // second level, matching the write order.
            return new Chapter(in.readString(), in.readInt(), in.readInt());
        }

        public Chapter[] newArray(int size) {
            return new Chapter[size];
        }
    };
}

package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The store a book item comes from (JSON "Store":{}); it carries no field that the app reads.
 */
public class Store implements Parcelable {

    public Store() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Store> CREATOR = new Creator<Store>() {
        public Store createFromParcel(Parcel in) {
            return new Store();
        }

        public Store[] newArray(int size) {
            return new Store[size];
        }
    };
}

/*
 * Wraps the single membership charge of a library. It is read with optLong, so a missing or
 * non-numeric value becomes 0. The object is parcelled as one long, written by writeToParcel and
 * read back by the CREATOR, which fills a new instance directly instead of going through a parcel
 * constructor.
 */
package mam.reader.ilibrary.model.elibrary;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * JSON: {"membership_charge":0}
 */
public class LibraryConfig implements Parcelable {

    long membershipCharge;

    public static LibraryConfig parse(JSONObject json) {
        LibraryConfig c = new LibraryConfig();
        c.membershipCharge = json.optLong("membership_charge");
        return c;
    }

    public long getMembershipCharge() {
        return membershipCharge;
    }

    public LibraryConfig() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(membershipCharge);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LibraryConfig> CREATOR = new Creator<LibraryConfig>() {
        public LibraryConfig createFromParcel(Parcel in) {
            LibraryConfig c = new LibraryConfig();
            c.membershipCharge = in.readLong();
            return c;
        }

        public LibraryConfig[] newArray(int size) {
            return new LibraryConfig[size];
        }
    };
}

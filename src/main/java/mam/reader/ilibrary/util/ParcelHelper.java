/*
 * Thin wrappers that read or write one string, null allowed, on a Parcel.
 */
package mam.reader.ilibrary.util;

import android.os.Parcel;

public class ParcelHelper {

    public static String read(Parcel parcel) {
        return parcel.readString();
    }

    public static void write(Parcel parcel, String value) {
        parcel.writeString(value);
    }
}

/*
 * Holds one e-library entry built from a JSON object with three optional nested parts, and passes
 * it between Android components as a Parcelable. Parse fills a part only when its key holds an
 * object, so any of the three getters can return null. The selected flag is not read from JSON: it
 * starts false, callers set it, and it travels through the parcel with the rest.
 */
package mam.reader.ilibrary.model.elibrary;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * An e-library. JSON: {"Library":{Library}, "Config":{LibraryConfig}, "Statistic":{LibraryStatistic}}
 */
public class ELibrary implements Parcelable {

    Library library;
    LibraryConfig config;
    LibraryStatistic statistic;
    boolean selected;

    /**
     * A key that is missing, or whose value is not an object, leaves that field null. For example,
     * {"Library":{...}} yields a Library with a null config and a null statistic.
     */
    public static ELibrary Parse(JSONObject json) {
        ELibrary e = new ELibrary();
        JSONObject o = json.optJSONObject("Library");
        if (o != null) {
            e.library = Library.parse(o);
        }
        o = json.optJSONObject("Config");
        if (o != null) {
            e.config = LibraryConfig.parse(o);
        }
        o = json.optJSONObject("Statistic");
        if (o != null) {
            e.statistic = LibraryStatistic.parse(o);
        }
        return e;
    }

    public Library getLibrary() {
        return library;
    }

    public LibraryConfig getConfig() {
        return config;
    }

    public LibraryStatistic getStatistic() {
        return statistic;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ELibrary() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: library, config, statistic, then the flag.
     * Reordering either side would put values into the wrong fields.
     */
    protected ELibrary(Parcel in) {
        library = in.readParcelable(Library.class.getClassLoader());
        config = in.readParcelable(LibraryConfig.class.getClassLoader());
        statistic = in.readParcelable(LibraryStatistic.class.getClassLoader());
        selected = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(library, flags);
        dest.writeParcelable(config, flags);
        dest.writeParcelable(statistic, flags);
        // Stored as 1 or 0 because the reading constructor compares the int with 1.
        dest.writeInt(selected ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ELibrary> CREATOR = new Creator<ELibrary>() {
        public ELibrary createFromParcel(Parcel in) {
            return new ELibrary(in);
        }

        public ELibrary[] newArray(int size) {
            return new ELibrary[size];
        }
    };
}

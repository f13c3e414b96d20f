/*
 * Holds a book's counters and rating parsed from JSON and passed between components as a
 * Parcelable. The queue and borrow totals have setters so a screen can adjust them locally after
 * an action. The Parcel constructor reads fields in writeToParcel's order.
 */
package mam.reader.ilibrary.model.book;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import mam.reader.ilibrary.util.Parse;

/**
 * JSON: {"rating":4.5, "total_queues":0, "total_reading":0, "total_has_read":0, "total_reviews":0,
 * "total_borrow":0, "total_wishlist":0, "has_queue":false}
 */
public class Statistic implements Parcelable {

    float rating;
    int totalQueues, totalReading, totalHasRead, totalReviews, totalBorrow, totalWishlist;
    boolean hasQueue;

    public static Statistic parse(JSONObject json) {
        Statistic s = new Statistic();
        // optDouble with default 0 means a missing rating gives 0; a value such as 4.5 is cast to
        // 4.5f.
        s.rating = (float) json.optDouble("rating", 0);
        // Every count goes through Parse.getInt; "has_queue" uses optBoolean, so its absence reads
        // as false.
        s.totalQueues = Parse.getInt(json, "total_queues");
        s.totalReading = Parse.getInt(json, "total_reading");
        s.totalHasRead = Parse.getInt(json, "total_has_read");
        s.totalReviews = Parse.getInt(json, "total_reviews");
        s.totalBorrow = Parse.getInt(json, "total_borrow");
        s.totalWishlist = Parse.getInt(json, "total_wishlist");
        s.hasQueue = json.optBoolean("has_queue");
        return s;
    }

    public float getRating() {
        return rating;
    }

    public int getTotalQueues() {
        return totalQueues;
    }

    public void setTotalQueues(int totalQueues) {
        this.totalQueues = totalQueues;
    }

    public int getTotalReading() {
        return totalReading;
    }

    public int getTotalHasRead() {
        return totalHasRead;
    }

    public int getTotalReviews() {
        return totalReviews;
    }

    public int getTotalBorrow() {
        return totalBorrow;
    }

    public void setTotalBorrow(int totalBorrow) {
        this.totalBorrow = totalBorrow;
    }

    public int getTotalWishlist() {
        return totalWishlist;
    }

    public boolean isHasQueue() {
        return hasQueue;
    }

    public Statistic() {
    }

    /**
     * The order must match writeToParcel: a float, six ints, then hasQueue as an int that is true
     * only when it equals 1.
     */
    protected Statistic(Parcel in) {
        rating = in.readFloat();
        totalQueues = in.readInt();
        totalReading = in.readInt();
        totalHasRead = in.readInt();
        totalReviews = in.readInt();
        totalBorrow = in.readInt();
        totalWishlist = in.readInt();
        hasQueue = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(rating);
        dest.writeInt(totalQueues);
        dest.writeInt(totalReading);
        dest.writeInt(totalHasRead);
        dest.writeInt(totalReviews);
        dest.writeInt(totalBorrow);
        dest.writeInt(totalWishlist);
        dest.writeInt(hasQueue ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Statistic> CREATOR = new Creator<Statistic>() {
        public Statistic createFromParcel(Parcel in) {
            return new Statistic(in);
        }

        public Statistic[] newArray(int size) {
            return new Statistic[size];
        }
    };
}

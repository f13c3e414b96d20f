/*
 * Holds one venue record built from a JSON object and passed between Android components as a
 * Parcelable. Parse fills it from JSON, and writeToParcel and CREATOR hand off to the companion's
 * write and create. Those two must move the fields in the same order: status as an int, ten
 * strings through ParcelHelper from room to contact, then id as an int.
 */
package mam.reader.ilibrary.opac.model

import android.os.Parcel
import android.os.Parcelable
import mam.reader.ilibrary.util.ParcelHelper
import mam.reader.ilibrary.util.Parse
import org.json.JSONObject

data class Venue(
    val status: Int,
    val room: String,
    val capacity: String,
    val description: String?,
    val created: String?,
    val name: String,
    val image: String,
    val rent_type: String?,
    val modified: String?,
    val price: String?,
    val contact: String?,
    val id: Int
) : Parcelable {
    /**
     * Returning 0 tells Android the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        write(this, parcel, flags)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field, which Android looks up by that name
         * when it rebuilds a Venue from a Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Venue> = object : Parcelable.Creator<Venue> {
            override fun createFromParcel(parcel: Parcel): Venue {
                return create(parcel)
            }

            // Returns an array of nulls of the requested size for the framework to fill.
            override fun newArray(size: Int): Array<Venue?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * The room property comes from the "ruangan" key, and every other property uses its own
         * name as the key. Status and id are read with getInt and the rest with getString.
         */
        fun parse(jsonObject: JSONObject): Venue {
            return Venue(
                Parse.getInt(jsonObject, "status"),
                Parse.getString(jsonObject, "ruangan"),
                Parse.getString(jsonObject, "capacity"),
                Parse.getString(jsonObject, "description"),
                Parse.getString(jsonObject, "created"),
                Parse.getString(jsonObject, "name"),
                Parse.getString(jsonObject, "image"),
                Parse.getString(jsonObject, "rent_type"),
                Parse.getString(jsonObject, "modified"),
                Parse.getString(jsonObject, "price"),
                Parse.getString(jsonObject, "contact"),
                Parse.getInt(jsonObject, "id")
            )
        }

        /**
         * Reads status as an int, then ten strings in the order write sends them, then id as an
         * int. Moving one read without its matching write shifts every later field.
         */
        fun create(parcel: Parcel): Venue {
            return Venue(
                parcel.readInt(),
                ParcelHelper.read(parcel),
                ParcelHelper.read(parcel),
                ParcelHelper.read(parcel),
                ParcelHelper.read(parcel),
                ParcelHelper.read(parcel),
                ParcelHelper.read(parcel),
                ParcelHelper.read(parcel),
                ParcelHelper.read(parcel),
                ParcelHelper.read(parcel),
                ParcelHelper.read(parcel),
                parcel.readInt()
            )
        }

        /**
         * Mirror of create. Any field added, removed or reordered here must change there in the
         * same place, or every later read gets the wrong value.
         */
        fun write(
            venue: Venue,
            parcel: Parcel,
            flags: Int
        ) {
            parcel.writeInt(venue.status)
            ParcelHelper.write(parcel, venue.room)
            ParcelHelper.write(parcel, venue.capacity)
            ParcelHelper.write(parcel, venue.description)
            ParcelHelper.write(parcel, venue.created)
            ParcelHelper.write(parcel, venue.name)
            ParcelHelper.write(parcel, venue.image)
            ParcelHelper.write(parcel, venue.rent_type)
            ParcelHelper.write(parcel, venue.modified)
            ParcelHelper.write(parcel, venue.price)
            ParcelHelper.write(parcel, venue.contact)
            parcel.writeInt(venue.id)
        }
    }
}

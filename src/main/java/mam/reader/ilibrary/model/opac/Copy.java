/*
 * One physical copy of a catalogue item: id, barcode, access label, call number and shelf
 * location, each copied from JSON by parse. The class has no setters.
 */
package mam.reader.ilibrary.model.opac;

import org.json.JSONObject;

import mam.reader.ilibrary.util.Parse;

/**
 * One copy of a catalogue item. JSON: {"id":1, "barcode":"", "access":"Dapat dipinjam",
 * "call_number":"" or null, "location":""}
 */
public class Copy {

    int id;
    String barcode, access, callNumber, location;

    public static Copy parse(JSONObject json) {
        Copy c = new Copy();
        c.id = Parse.getInt(json, "id");
        c.barcode = Parse.getString(json, "barcode");
        c.access = Parse.getString(json, "access");
        // The only field read with getNullableString, because call_number may be null in the JSON.
        c.callNumber = Parse.getNullableString(json, "call_number");
        c.location = Parse.getString(json, "location");
        return c;
    }

    public int getId() {
        return id;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getAccess() {
        return access;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public String getLocation() {
        return location;
    }
}

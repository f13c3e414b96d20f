/*
 * Builds a followable user, author or library from a JSON list entry. parse sets every field.
 * Afterwards only the added flag can change, through setAdded, so the follow state can be toggled
 * locally after a follow call.
 */
package mam.reader.ilibrary.model;

import org.json.JSONObject;

import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.util.Parse;

/**
 * A person, author or library in a list, which the user can follow. JSON: {"type":"User"|"Author"|
 * "Library", "key":1, "name":"", "image":"url", "description":"", "is_added":false,
 * "ELibrary":{ELibrary} (libraries only)}
 */
public class MObject {

    public static final String TYPE_USER = "User";
    public static final String TYPE_AUTHOR = "Author";
    public static final String TYPE_LIBRARY = "Library";

    String type, name, image, description;
    long key;
    boolean added;
    ELibrary eLib;

    public static MObject parse(JSONObject json) {
        MObject m = new MObject();
        m.type = Parse.getString(json, "type");
        // A missing "key" gives 0 and a missing "is_added" gives false, because the opt getters
        // return defaults instead of throwing.
        m.key = json.optLong("key");
        m.name = Parse.getString(json, "name");
        m.image = Parse.getString(json, "image");
        m.description = Parse.getString(json, "description");
        m.added = json.optBoolean("is_added");
        // eLib stays null unless "ELibrary" is present and is a JSON object, so callers must
        // null-check it for users and authors.
        JSONObject o = json.optJSONObject("ELibrary");
        if (o != null) {
            m.eLib = ELibrary.Parse(o);
        }
        return m;
    }

    public String getType() {
        return type;
    }

    public long getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public ELibrary getELib() {
        return eLib;
    }
}

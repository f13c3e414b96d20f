/*
 * A catalogue category or material choice. It has a string id, a display name that callers may
 * replace through setName, and an active flag that optBoolean sets to false when the key is
 * missing.
 */
package mam.reader.ilibrary.model.opac;

import org.json.JSONObject;

import mam.reader.ilibrary.util.Parse;

/**
 * A catalogue category or material. JSON: {"id":"1", "name":"", "active":false}
 */
public class OpacCategory {

    String id, name;
    boolean active;

    public static OpacCategory parse(JSONObject json) {
        OpacCategory c = new OpacCategory();
        c.id = Parse.getString(json, "id");
        c.name = Parse.getString(json, "name");
        c.active = json.optBoolean("active");
        return c;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getActive() {
        return active;
    }
}

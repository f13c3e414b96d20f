/*
 * Holds a category tree parsed from JSON. Each node carries an id, a name and an active flag, and
 * its child categories are parsed by the same method recursively.
 */
package mam.reader.ilibrary.model.book;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import mam.reader.ilibrary.util.Parse;

/**
 * JSON: {"id":1, "name":"", "active":false, "Childs":[{Category}]}
 */
public class Category {

    int id;
    String name;
    boolean active;
    /**
     * Initialised here so that getChilds never returns null for a parsed node; it returns the live
     * list, not a copy.
     */
    ArrayList<Category> childs = new ArrayList<>();

    /**
     * Recursion follows the JSON nesting: a category with two "Childs", one of them with its own
     * "Childs", yields a three-level tree. A non-object child throws JSONException.
     */
    public static Category parse(JSONObject json) throws JSONException {
        Category c = new Category();
        c.id = Parse.getInt(json, "id");
        c.name = Parse.getString(json, "name");
        c.active = json.optBoolean("active");
        JSONArray a = json.optJSONArray("Childs");
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                c.childs.add(parse(a.getJSONObject(i)));
            }
        }
        return c;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public void setActive(boolean active) {
        this.active = active;
    }

    public ArrayList<Category> getChilds() {
        return childs;
    }
}

/*
 * One library membership of the user, reduced to the library id. Profile collects these from its
 * Student array.
 */
package mam.reader.ilibrary.model.user;

import org.json.JSONObject;

import mam.reader.ilibrary.util.Parse;

/**
 * The user's membership of a library. JSON: {"library_id":1}
 */
public class Student {

    int libraryId;

    public static Student parse(JSONObject json) {
        Student s = new Student();
        s.libraryId = Parse.getInt(json, "library_id");
        return s;
    }

    public int getLibraryId() {
        return libraryId;
    }
}

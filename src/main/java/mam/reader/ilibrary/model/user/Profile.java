/*
 * Gathers the signed-in user with an optional single badge, a list of badges and a list of library
 * memberships. User is required, because getJSONObject throws when it is missing. Badge, Badges
 * and Student are each optional.
 */
package mam.reader.ilibrary.model.user;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's profile. JSON: {"User":{User}, "Badge":{Badge}, "Badges":[{Badge}],
 * "Student":[{Student}]}
 */
public class Profile {

    User user;
    Badge badge;
    /**
     * Both lists are created empty here, so when their arrays are absent the getters return empty
     * lists, not null.
     */
    ArrayList<Badge> badges = new ArrayList<>();
    List<Student> student = new ArrayList<>();

    public static Profile parse(JSONObject json) throws JSONException {
        Profile p = new Profile();
        p.user = User.parse(json.getJSONObject("User"));
        JSONObject o = json.optJSONObject("Badge");
        if (o != null) {
            p.badge = Badge.parse(o);
        }
        JSONArray a = json.optJSONArray("Badges");
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                // getJSONObject throws if an element is not an object, which aborts the whole
                // parse; the same holds for the Student array below.
                p.badges.add(Badge.parse(a.getJSONObject(i)));
            }
        }
        a = json.optJSONArray("Student");
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                p.student.add(Student.parse(a.getJSONObject(i)));
            }
        }
        return p;
    }

    public User getUser() {
        return user;
    }

    public Badge getBadge() {
        return badge;
    }

    public ArrayList<Badge> getBadges() {
        return badges;
    }

    public List<Student> getStudent() {
        return student;
    }
}

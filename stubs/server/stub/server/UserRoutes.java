package stub.server;

import static stub.server.Http.array;
import static stub.server.Http.fail;
import static stub.server.Http.id;
import static stub.server.Http.o;
import static stub.server.Http.ok;
import static stub.server.StubServer.API_PORT;
import static stub.server.StubServer.PUSH_PORT;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mam.reader.ilibrary.API.API;

/** Accounts: login, profile, avatar, e-mail verification, follows, reports, push subscriptions. */
class UserRoutes {

    static final Map<String, String> FOLLOWABLE = Map.of("User", "users", "Author", "authors", "Library", "libraries");

    static void register(StubServer s) {
        s.on(API_PORT, "POST", API.USER_LOGIN, UserRoutes::login);
        s.on(API_PORT, "GET", API.USER_PROFILE_GET, r -> ok(profile(r, r.user())));
        s.on(API_PORT, "POST", API.USER_EDIT_PROFILE_POST, UserRoutes::editProfile);
        s.on(API_PORT, "POST", API.USER_EDIT_AVATAR, UserRoutes::editAvatar);
        s.on(API_PORT, "POST", API.VERIFICATION_EMAIL_POST, UserRoutes::verification);
        s.on(API_PORT, "POST", API.USER_FOLLOWING_FOLLOW_POST, r -> follow(r, true));
        s.on(API_PORT, "POST", API.USER_FOLLOWING_UNFOLLOW_POST, r -> follow(r, false));
        s.on(API_PORT, "GET", API.REASON, r -> {
            r.user();
            return ok(o("data", array(r.db.where("reasons", "type", r.param("type")).stream()
                    .map(x -> o("id", id(x), "reason", x.optString("reason"))).collect(Collectors.toList()))));
        });
        s.on(API_PORT, "POST", API.USER_REPORT, UserRoutes::report);
        s.on(PUSH_PORT, "DELETE", "/subscriber/*", UserRoutes::unsubscribe);
    }

    /** User JSON; the avatar link changes with each upload so that image caches fetch it again. */
    static JSONObject user(Http r, JSONObject u) {
        int version = u.optInt("avatar_version");
        return o("id", id(u), "username", u.optString("email"), "name", u.optString("name"),
                "avatar", Media.imageUrl(r, "avatar", id(u)) + (version > 0 ? "?v=" + version : ""),
                "address", u.optString("address"), "about", u.optString("about"), "phone", u.optString("phone"));
    }

    /** Profile JSON: User, Badge (the latest), Badges, Student (the libraries the user joined). */
    static JSONObject profile(Http r, JSONObject u) {
        List<JSONObject> badges = new ArrayList<>();
        JSONArray ids = u.optJSONArray("badges");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject b = r.db.byId("badges", ids.optLong(i));
            badges.add(o("name", b.optString("name"), "image", Media.imageUrl(r, "badge", id(b)), "description", b.optString("description")));
        }
        return o("User", user(r, u), "Badge", badges.isEmpty() ? null : badges.get(badges.size() - 1), "Badges", array(badges),
                "Student", array(r.db.where("members", "user", id(u)).stream().map(m -> o("library_id", m.optLong("library")))
                        .collect(Collectors.toList())));
    }

    /** Body {"email","password","client_id"}: the profile plus the token fields of ZalvivioApp.saveAccessToken. */
    static Object login(Http r) throws Exception {
        if (!API.ANDROID_CLIENT_ID.equals(r.param("client_id"))) {
            throw fail(400, "Unknown client");
        }
        JSONObject u = r.db.first("users", "email", r.param("email").trim().toLowerCase());
        if (u == null || !u.optString("password").equals(r.param("password"))) {
            throw fail(400, "Wrong e-mail or password");
        }
        String token = r.db.newToken();
        long now = System.currentTimeMillis(), expires = now + 30 * Db.DAY;
        r.db.tokens.put(token, new long[]{id(u), expires});
        return ok(profile(r, u).put("access_token", token).put("token_created", Db.time(now)).put("token_expired", Db.time(expires)));
    }

    static Object editProfile(Http r) throws Exception {
        JSONObject u = r.user();
        String email = r.param("username").trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw fail(400, "Enter a valid e-mail address");
        }
        JSONObject other = r.db.first("users", "email", email);
        if (other != null && id(other) != id(u)) {
            throw fail(400, "This e-mail address is already used");
        }
        u.put("email", email);
        for (String key : new String[]{"name", "address", "about", "phone"}) {
            if (r.body.has(key)) {
                u.put(key, r.body.optString(key));
            }
        }
        return ok(profile(r, u));
    }

    /** Raw body "data:image/png;base64,..." (or JSON {"avatar": that}); the picture is kept and served as the avatar. */
    static Object editAvatar(Http r) throws Exception {
        JSONObject u = r.user();
        String text = r.body.has("avatar") ? r.body.optString("avatar") : new String(r.raw, StandardCharsets.UTF_8);
        int at = text.indexOf("base64,");
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(text.substring(at + 7).trim());
        } catch (RuntimeException e) {
            image = new byte[0];
        }
        boolean png = image.length > 8 && (image[0] & 0xFF) == 0x89 && image[1] == 'P';
        boolean jpeg = image.length > 8 && (image[0] & 0xFF) == 0xFF && (image[1] & 0xFF) == 0xD8;
        if (at < 0 || !png && !jpeg) {
            throw fail(400, "The picture could not be read");
        }
        r.db.files.put("avatar/" + id(u), image);
        u.put("avatar_version", u.optInt("avatar_version") + 1);
        return ok(o("avatar", user(r, u).get("avatar")));
    }

    /** Resends the verification e-mail; success carries the message in meta.confirm. */
    static Object verification(Http r) throws Exception {
        if (!API.VERIFICATION_PASS_CODE.equals(r.param("pass_code")) || !API.VERIFICATION_CLIENT_ID.equals(r.param("client_id"))
                || r.num("confirm") != API.VERIFICATION_CONFIRM) {
            throw fail(400, "Request not allowed");
        }
        JSONObject u = r.db.first("users", "email", r.param("username").trim().toLowerCase());
        if (u == null) {
            throw fail(400, "No account for " + r.param("username"));
        }
        if (u.optBoolean("verified")) {
            throw fail(400, "Your e-mail address is already verified");
        }
        int sent = u.optInt("verification_sent") + 1;
        u.put("verification_sent", sent);
        return o("meta", o("code", 200, "confirm", "We sent a verification e-mail to " + u.optString("email")), "data", o("sent", sent));
    }

    static Object follow(Http r, boolean follow) throws Exception {
        JSONObject u = r.user();
        String type = r.param("recipient_type");
        long key = r.num("recipient_key");
        String table = FOLLOWABLE.get(type);
        if (table == null || r.db.byId(table, key) == null || type.equals("User") && key == id(u)) {
            throw fail(400, "Nothing to follow");
        }
        boolean following = r.db.first("follows", "user", id(u), "type", type, "key", key) != null;
        if (follow == following) {
            throw fail(400, follow ? "You already follow this" : "You don't follow this");
        }
        if (follow) {
            r.db.insert("follows", o("user", id(u), "type", type, "key", key));
        } else {
            r.db.delete("follows", "user", id(u), "type", type, "key", key);
        }
        return ok(o("followers", r.db.count("follows", "type", type, "key", key)));
    }

    /** Body {"id","type" ("books" or "users"),"reason"}. */
    static Object report(Http r) throws Exception {
        JSONObject u = r.user();
        String type = r.param("type"), reason = r.param("reason").trim();
        if (!type.equals("books") && !type.equals("users") || r.db.byId(type, r.num("id")) == null || reason.isEmpty()) {
            throw fail(400, "Nothing to report");
        }
        JSONObject report = r.db.insert("reports", o("user", id(u), "type", type, "key", r.num("id"), "reason", reason,
                "created", System.currentTimeMillis()));
        return ok(o("id", id(report)));
    }

    /** DELETE /subscriber/{subscription id}/subscriptions/{user id}. */
    static Object unsubscribe(Http r) {
        String[] p = r.path.split("/");
        JSONObject sub = p.length == 5 && p[3].equals("subscriptions") ? r.db.first("push_subscriptions", "id", p[2], "user", p[4]) : null;
        if (sub == null) {
            throw fail(API.RESPONSE.DATA_NOT_FOUND, "No such subscription");
        }
        r.db.rows("push_subscriptions").remove(sub);
        return ok(o("id", p[2]));
    }
}

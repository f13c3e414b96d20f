package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The server's state: the tables of seed.json, loaded afresh by reset(), and what the calls change.
 * Seed keys ending in "_days" or "_minutes" are relative to now and become absolute times (millis)
 * under the key without the suffix. Every access holds the lock of this object (see StubServer).
 */
public class Db {

    static final long DAY = 86_400_000L;
    static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, List<JSONObject>> tables = new HashMap<>();
    /** access token -> [user id, expiry millis]; OPAC refresh token -> user id. */
    final Map<String, long[]> tokens = new HashMap<>();
    final Map<String, Long> opacTokens = new HashMap<>();
    /** Made book files by "item id/name", and each book's real password. */
    final Map<String, byte[]> files = new HashMap<>();
    final Map<Long, String> bookPasswords = new HashMap<>();
    /** Live message subscribers by channel "{sender id}-{recipient id}". */
    final Map<String, List<OutputStream>> channels = new HashMap<>();

    void reset() throws Exception {
        String path = System.getProperty("stub.seed", "stubs/server/seed.json");
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        tables.clear();
        tokens.clear();
        opacTokens.clear();
        files.clear();
        bookPasswords.clear();
        for (List<OutputStream> streams : channels.values()) {
            for (OutputStream os : streams) {
                try {
                    os.close();
                } catch (Exception ignored) {
                    // already gone
                }
            }
        }
        channels.clear();
        long now = System.currentTimeMillis();
        for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONArray a = seed.getJSONArray(name);
            List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                rows.add(absolute(a.getJSONObject(i), now));
            }
            tables.put(name, rows);
        }
        for (JSONObject u : rows("users")) {
            if (u.has("opac_refresh_token")) {
                opacTokens.put(u.getString("opac_refresh_token"), u.getLong("id"));
            }
        }
    }

    static JSONObject absolute(JSONObject row, long now) throws Exception {
        for (String key : names(row)) {
            Object v = row.get(key);
            if (v instanceof JSONObject) {
                absolute((JSONObject) v, now);
            } else if (v instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) v).length(); i++) {
                    if (((JSONArray) v).get(i) instanceof JSONObject) {
                        absolute(((JSONArray) v).getJSONObject(i), now);
                    }
                }
            } else if (key.endsWith("_days")) {
                row.put(key.substring(0, key.length() - 5), now + row.getLong(key) * DAY);
            } else if (key.endsWith("_minutes")) {
                row.put(key.substring(0, key.length() - 8), now + row.getLong(key) * 60_000L);
            }
        }
        return row;
    }

    static List<String> names(JSONObject o) {
        List<String> names = new ArrayList<>();
        o.keys().forEachRemaining(names::add);
        return names;
    }

    List<JSONObject> rows(String table) {
        return tables.computeIfAbsent(table, t -> new ArrayList<>());
    }

    List<JSONObject> where(String table, Predicate<JSONObject> p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : rows(table)) {
            if (p.test(r)) {
                out.add(r);
            }
        }
        return out;
    }

    /** The rows whose keys hold the given values, e.g. where("members", "user", 1, "library", 2). */
    List<JSONObject> where(String table, Object... keyValues) {
        return where(table, r -> {
            for (int i = 0; i < keyValues.length; i += 2) {
                if (!String.valueOf(keyValues[i + 1]).equals(r.optString((String) keyValues[i], null))) {
                    return false;
                }
            }
            return true;
        });
    }

    JSONObject first(String table, Object... keyValues) {
        List<JSONObject> rows = where(table, keyValues);
        return rows.isEmpty() ? null : rows.get(0);
    }

    JSONObject byId(String table, Object id) {
        return first(table, "id", id);
    }

    int count(String table, Object... keyValues) {
        return where(table, keyValues).size();
    }

    JSONObject insert(String table, JSONObject row) throws Exception {
        long id = 0;
        for (JSONObject r : rows(table)) {
            id = Math.max(id, r.optLong("id"));
        }
        rows(table).add(row.put("id", id + 1));
        return row;
    }

    void delete(String table, Object... keyValues) {
        rows(table).removeAll(where(table, keyValues));
    }

    /** The user of a valid access token, or null. */
    JSONObject userOfToken(String token) {
        long[] t = tokens.get(token);
        return t == null || t[1] < System.currentTimeMillis() ? null : byId("users", t[0]);
    }

    String newToken() {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /** A book copy's real password (P of the DRM scheme), random per book and reset. */
    String bookPassword(long bookId) {
        return bookPasswords.computeIfAbsent(bookId, id -> newToken().substring(0, 16));
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    static String ago(long millis) {
        long m = (System.currentTimeMillis() - millis) / 60_000L;
        long n = m < 60 ? m : m < 1440 ? m / 60 : m / 1440;
        return m < 1 ? "just now" : n + (m < 60 ? " minute" : m < 1440 ? " hour" : " day") + (n == 1 ? "" : "s") + " ago";
    }
}

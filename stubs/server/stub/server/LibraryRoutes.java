package stub.server;

import static stub.server.Http.fail;
import static stub.server.Http.id;
import static stub.server.Http.o;
import static stub.server.Http.ok;
import static stub.server.StubServer.API_PORT;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import mam.reader.ilibrary.API.API;

/** E-libraries: lists, and the user's membership (is member, is expired, sign up, extend). */
class LibraryRoutes {

    static final long YEAR = 365 * Db.DAY;

    static void register(StubServer s) {
        s.on(API_PORT, "GET", API.LIBRARIES_INDEX, r -> list(r, r.db.rows("libraries")));
        s.on(API_PORT, "GET", API.LIBRARIES_SORT + "recommended", r -> list(r, r.db.where("libraries", l -> l.optBoolean("recommended"))));
        s.on(API_PORT, "GET", API.LIBRARIES_SORT + "populer", r -> list(r, BookRoutes.sorted(r.db.rows("libraries"),
                Comparator.comparingInt(l -> -members(r.db, id(l))))));
        s.on(API_PORT, "GET", API.LIBRARIES_SORT + "category", r -> list(r, r.db.where("libraries",
                l -> BookRoutes.inCategory(r.db, l.optLong("category"), r.num("category_id")))));
        s.on(API_PORT, "GET", API.STUDENT_IS_MEMBER_GET, r -> ok(membership(r, r.user(), library(r)) != null));
        s.on(API_PORT, "GET", API.STUDENT_IS_EXPIRED_GET, r -> ok(expired(member(r, r.user(), library(r)))));
        s.on(API_PORT, "POST", API.STUDENT_SIGN_UP_POST, LibraryRoutes::signUp);
        s.on(API_PORT, "POST", API.STUDENT_EXTEND_MEMBERSHIP_POST, LibraryRoutes::extend);
    }

    static int members(Db db, long libraryId) {
        return db.where("members", m -> m.optLong("library") == libraryId && !expired(m)).size();
    }

    static boolean expired(JSONObject member) {
        return member.optLong("expires") < System.currentTimeMillis();
    }

    /** ELibrary JSON; with a book, Library.available_copy is that book's copies left there. */
    static JSONObject eLibrary(Http r, JSONObject l, long bookId, JSONObject user) {
        long id = id(l);
        List<JSONObject> holdings = r.db.where("holdings", "library", id);
        int available = 0;
        for (JSONObject h : holdings) {
            if (bookId == 0 || h.optLong("book") == bookId) {
                available += BookRoutes.available(r.db, id, h.optLong("book"));
            }
        }
        return o("Library", o("id", id, "name", l.optString("name"), "logo", Media.imageUrl(r, "logo", id),
                        "url_profile", r.base() + "web/libraries/" + id, "available_copy", available,
                        "is_member", user != null && r.db.first("members", "user", id(user), "library", id) != null),
                "Config", o("membership_charge", l.optLong("membership_charge")),
                "Statistic", o("total_books", holdings.size(), "total_copies", holdings.stream().mapToInt(h -> h.optInt("copies")).sum(),
                        "total_members", members(r.db, id)));
    }

    /** One page; an empty page is DATA_NOT_FOUND. */
    static Object list(Http r, List<JSONObject> libraries) {
        JSONObject user = r.userOrNone();
        List<JSONObject> items = new ArrayList<>();
        libraries.forEach(l -> items.add(eLibrary(r, l, 0, user)));
        JSONObject page = Http.page(items, r.page(), r.num("per_page", 20));
        if (page.optJSONArray("data").length() == 0) {
            throw fail(API.RESPONSE.DATA_NOT_FOUND, "Data not found");
        }
        return ok(page);
    }

    static JSONObject library(Http r) {
        JSONObject l = r.db.byId("libraries", r.num("library_id"));
        if (l == null) {
            throw fail(400, "Library not found");
        }
        return l;
    }

    static JSONObject membership(Http r, JSONObject user, JSONObject library) {
        return r.db.first("members", "user", id(user), "library", id(library));
    }

    static JSONObject member(Http r, JSONObject user, JSONObject library) {
        JSONObject m = membership(r, user, library);
        if (m == null) {
            throw fail(400, "You are not a member of " + library.optString("name"));
        }
        return m;
    }

    static void checkPassword(Http r, JSONObject library) {
        if (!r.param("password").equals(library.optString("password"))) {
            throw fail(400, "Wrong password for " + library.optString("name"));
        }
    }

    static Object signUp(Http r) throws Exception {
        JSONObject user = r.user(), library = library(r);
        JSONObject m = membership(r, user, library);
        if (m != null) {
            throw fail(400, expired(m) ? "Your membership has expired, please extend it" : "You are already a member of " + library.optString("name"));
        }
        checkPassword(r, library);
        m = r.db.insert("members", o("user", id(user), "library", id(library), "expires", System.currentTimeMillis() + YEAR));
        return ok(o("library_id", id(library), "expires", Db.date(m.optLong("expires"))));
    }

    static Object extend(Http r) throws Exception {
        JSONObject user = r.user(), library = library(r);
        JSONObject m = member(r, user, library);
        checkPassword(r, library);
        m.put("expires", Math.max(System.currentTimeMillis(), m.optLong("expires")) + YEAR);
        return ok(o("library_id", id(library), "expires", Db.date(m.optLong("expires"))));
    }
}

package stub.server;

import static stub.server.Http.array;
import static stub.server.Http.fail;
import static stub.server.Http.id;
import static stub.server.Http.o;
import static stub.server.Http.ok;
import static stub.server.StubServer.API_PORT;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.bookdetail.UserActionFragment;

/**
 * Reviews, people and sharing: a book's reviews and its users by action, an author's or user's
 * page, the people the user follows, book recommendations (sent as messages), the bank accounts
 * taking donations.
 */
class PeopleRoutes {

    /** UserActionFragment's LOAD_USER_* (the "action" query) -> the "actions" type; the queue is its own table. */
    static final Map<Integer, String> ACTIONS = Map.of(UserActionFragment.LOAD_USER_WANT_THIS, "want",
            UserActionFragment.LOAD_USER_BORROW_THIS, "borrow", UserActionFragment.LOAD_USER_HAS_READ_THIS, "has_read");

    static void register(StubServer s) {
        s.on(API_PORT, "GET", API.BOOKS_REVIEWS_GET, PeopleRoutes::reviews);
        s.on(API_PORT, "GET", API.BOOKS_USERS_GET, PeopleRoutes::usersByAction);
        s.on(API_PORT, "GET", API.AUTHORS_DETAIL_GET, r -> person(r, "Author", r.db.byId("authors", r.num("author_id"))));
        s.on(API_PORT, "GET", API.USERS_DETAIL_GET, r -> person(r, "User", r.db.byId("users", r.num("user_id"))));
        s.on(API_PORT, "GET", API.USER_FOLLOWING_GET, PeopleRoutes::following);
        s.on(API_PORT, "POST", API.BOOKS_RECOMMEND_POST, PeopleRoutes::recommend);
        s.on(API_PORT, "GET", API.DONATION_BANK_ACCOUNTS_GET, PeopleRoutes::bankAccounts);
    }

    /** MObject JSON of a user or an author; is_added: the viewer follows it. */
    static JSONObject mObject(Http r, String type, JSONObject row, JSONObject viewer) throws Exception {
        boolean user = type.equals("User");
        String description = user ? row.optString("about")
                : books(r.db, type, row).size() + " books, " + r.db.count("follows", "type", type, "key", id(row)) + " followers";
        return o("type", type, "key", id(row), "name", row.optString("name"),
                "image", user ? UserRoutes.user(r, row).getString("avatar") : Media.imageUrl(r, "author", id(row)),
                "description", description,
                "is_added", viewer != null && r.db.first("follows", "user", id(viewer), "type", type, "key", id(row)) != null);
    }

    /** An author's books, or the books a user wants, borrowed or has read. */
    static List<JSONObject> books(Db db, String type, JSONObject row) {
        if (type.equals("Author")) {
            return db.where("books", b -> {
                JSONArray authors = b.optJSONArray("authors");
                for (int i = 0; i < authors.length(); i++) {
                    if (authors.optLong(i) == id(row)) {
                        return true;
                    }
                }
                return false;
            });
        }
        Set<Long> ids = new LinkedHashSet<>();
        db.where("actions", "user", id(row)).forEach(a -> ids.add(a.optLong("book")));
        List<JSONObject> books = new ArrayList<>();
        ids.forEach(id -> books.add(db.byId("books", id)));
        return books;
    }

    /** data: one page of [{"id", "User", "review"}], newest first. */
    static Object reviews(Http r) throws Exception {
        r.userOrNone();
        JSONObject b = BookRoutes.book(r, "book_id");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject x : BookRoutes.sorted(r.db.where("reviews", "book", id(b)), Comparator.comparingLong(x -> -x.optLong("created")))) {
            out.add(o("id", id(x), "User", UserRoutes.user(r, r.db.byId("users", x.optLong("user"))), "review", x.optString("review")));
        }
        return ok(Http.page(out, r.page(), r.num("per_page", 20)));
    }

    /** Query book_id, action (LOAD_USER_*): one page of user MObjects. */
    static Object usersByAction(Http r) throws Exception {
        JSONObject viewer = r.user();
        JSONObject b = BookRoutes.book(r, "book_id");
        int action = (int) r.num("action");
        if (action != UserActionFragment.LOAD_USER_QUEUE_THIS && !ACTIONS.containsKey(action)) {
            throw fail(400, "Unknown action");
        }
        List<JSONObject> rows = action == UserActionFragment.LOAD_USER_QUEUE_THIS ? r.db.where("queues", "book", id(b))
                : r.db.where("actions", "book", id(b), "type", ACTIONS.get(action));
        Set<Long> ids = new LinkedHashSet<>();
        rows.forEach(x -> ids.add(x.optLong("user")));
        List<JSONObject> out = new ArrayList<>();
        for (long id : ids) {
            out.add(mObject(r, "User", r.db.byId("users", id), viewer));
        }
        return ok(Http.page(out, r.page(), r.num("per_page", 20)));
    }

    /** data {"MObject", "Books": [BookItem]}. */
    static Object person(Http r, String type, JSONObject row) throws Exception {
        JSONObject viewer = r.userOrNone();
        if (row == null) {
            throw fail(API.RESPONSE.DATA_NOT_FOUND, "Not found");
        }
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject b : books(r.db, type, row)) {
            items.add(BookRoutes.bookItem(r, b, viewer, false));
        }
        return ok(o("MObject", mObject(r, type, row, viewer), "Books", array(items)));
    }

    /** data {"data": the users the signed-in user follows, as MObjects}. */
    static Object following(Http r) throws Exception {
        JSONObject u = r.user();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject f : r.db.where("follows", "user", id(u), "type", "User")) {
            out.add(mObject(r, "User", r.db.byId("users", f.optLong("key")), u));
        }
        return ok(o("data", array(out)));
    }

    /** Body {"book_id", "user_ids": [...]}, each a user the sender follows: each gets a message naming the book. */
    static Object recommend(Http r) throws Exception {
        JSONObject u = r.user();
        JSONObject b = BookRoutes.book(r, "book_id");
        JSONArray ids = r.body.optJSONArray("user_ids");
        if (ids == null || ids.length() == 0) {
            throw fail(400, "Choose at least one person");
        }
        for (int i = 0; i < ids.length(); i++) {
            if (r.db.first("follows", "user", id(u), "type", "User", "key", ids.getLong(i)) == null) {
                throw fail(400, "You can only recommend to people you follow");
            }
        }
        JSONObject book = BookRoutes.bookJson(r, b, false);
        for (int i = 0; i < ids.length(); i++) {
            r.db.insert("messages", o("sender", id(u), "recipient", ids.getLong(i), "created", System.currentTimeMillis(),
                    "message", "Recommended book: " + book.getString("title") + " " + book.getString("url_profile")));
        }
        return ok(o("sent", ids.length()));
    }

    /** data {"data": the accounts of the libraries that hold the book}. */
    static Object bankAccounts(Http r) throws Exception {
        r.user();
        JSONObject b = BookRoutes.book(r, "book_id");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject h : r.db.where("holdings", "book", id(b))) {
            for (JSONObject a : r.db.where("bank_accounts", "library", h.optLong("library"))) {
                out.add(o("bank_name", a.optString("bank_name"), "account_number", a.optString("account_number"),
                        "bank_branch", a.optString("bank_branch")));
            }
        }
        return ok(o("data", array(out)));
    }
}

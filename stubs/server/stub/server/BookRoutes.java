package stub.server;

import static stub.server.Http.array;
import static stub.server.Http.fail;
import static stub.server.Http.failCode;
import static stub.server.Http.id;
import static stub.server.Http.o;
import static stub.server.Http.ok;
import static stub.server.StubServer.API_PORT;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import mam.reader.ilibrary.API.API;

/**
 * Books: lists, search, categories, detail, ownership (has_book), borrow / buy / rent / free
 * download, queue, rating and reading progress.
 */
class BookRoutes {

    static void register(StubServer s) {
        s.on(API_PORT, "GET", API.BOOKS_ALL, r -> list(r, r.db.rows("books")));
        s.on(API_PORT, "GET", API.BOOKS_FEATURED_GET, r -> list(r, r.db.where("books", b -> b.optBoolean("featured"))));
        s.on(API_PORT, "GET", API.BOOKS_POPULAR_GET, r -> list(r, sorted(r.db.rows("books"),
                Comparator.comparingInt(b -> -r.db.count("actions", "book", id(b), "type", "borrow")))));
        s.on(API_PORT, "GET", API.BOOKS_NEWEST_GET, r -> list(r, sorted(r.db.rows("books"),
                Comparator.comparing((JSONObject b) -> b.optString("published_date")).reversed())));
        s.on(API_PORT, "GET", API.BOOKS_RECOMMENDED, r -> list(r, sorted(r.db.where("books", b -> rating(r.db, id(b)) >= 4),
                Comparator.comparingDouble(b -> -rating(r.db, id(b))))));
        s.on(API_PORT, "GET", API.BOOKS_FREE_GET, r -> list(r, r.db.where("books", b -> free(r.db, b))));
        s.on(API_PORT, "GET", API.BOOKS_CATEGORY_GET, r -> list(r, r.db.where("books",
                b -> r.num("category_id") <= 0 || inCategory(r.db, b.optLong("category"), r.num("category_id")))));
        s.on(API_PORT, "GET", API.BOOK_SEARCH_GET, BookRoutes::search);
        s.on(API_PORT, "GET", API.BOOKS_RECOMMENDED_SIMILAR, BookRoutes::similar);
        s.on(API_PORT, "GET", API.CATEGORIES, BookRoutes::categories);
        s.on(API_PORT, "GET", API.BOOKS_DETAIL_GET, r -> ok(bookItem(r, book(r, "book_id"), r.userOrNone(), true)));
        s.on(API_PORT, "GET", API.BOOKS_HAS_BOOK_GET, BookRoutes::hasBook);
        s.on(API_PORT, "POST", API.BOOK_BORROW_BOOK_POST, BookRoutes::borrow);
        s.on(API_PORT, "POST", API.BOOK_BUY_POST, r -> buy(r, false));
        s.on(API_PORT, "POST", API.BOOK_RENT_POST, r -> buy(r, true));
        s.on(API_PORT, "POST", API.BOOK_DOWNLOAD_FREE_POST, BookRoutes::downloadFree);
        s.on(API_PORT, "POST", API.QUEUE_ADD, BookRoutes::queue);
        s.on(API_PORT, "POST", API.RATE_ADD_POST, BookRoutes::rate);
        s.on(API_PORT, "GET", API.RATE_GET_GET, r -> {
            r.userOrNone();
            return ok(rating(r.db, id(book(r, "key"))));
        });
        s.on(API_PORT, "POST", API.ITEM_UPDATE_READING_PERCENT, BookRoutes::readPercentage);
    }

    // ---- reading the data ----

    static JSONObject book(Http r, String key) {
        JSONObject b = r.db.byId("books", r.num(key));
        if (b == null) {
            throw fail(400, "Book not found");
        }
        return b;
    }

    static List<JSONObject> sorted(List<JSONObject> rows, Comparator<JSONObject> order) {
        List<JSONObject> out = new ArrayList<>(rows);
        out.sort(order);
        return out;
    }

    static boolean inCategory(Db db, long category, long wanted) {
        JSONObject c = db.byId("categories", category);
        return wanted > 0 && (category == wanted || c != null && c.optLong("parent") == wanted);
    }

    static long rootCategory(Db db, long category) {
        JSONObject c = db.byId("categories", category);
        return c == null || c.optLong("parent") == 0 ? category : c.optLong("parent");
    }

    /** The average star rating, to one decimal. */
    static double rating(Db db, long bookId) {
        return Math.round(db.where("rates", "book", bookId).stream().mapToInt(x -> x.optInt("star")).average().orElse(0) * 10) / 10.0;
    }

    /** A free book: no price and no library lends it, so anyone may download it. */
    static boolean free(Db db, JSONObject b) {
        return b.optLong("price") == 0 && db.count("holdings", "book", id(b)) == 0;
    }

    /** A copy that is still the user's: bought, or lent and not yet due back. */
    static boolean active(JSONObject item) {
        return !item.has("end") || item.optLong("end") > System.currentTimeMillis();
    }

    static JSONObject owned(Db db, JSONObject user, long bookId) {
        return user == null ? null : db.where("items", it -> it.optLong("user") == id(user) && it.optLong("book") == bookId && active(it))
                .stream().findFirst().orElse(null);
    }

    /** Copies of a book that a library can still lend. */
    static int available(Db db, long libraryId, long bookId) {
        JSONObject h = db.first("holdings", "library", libraryId, "book", bookId);
        return h == null ? 0 : h.optInt("copies") - db.where("items", it -> it.optLong("library") == libraryId
                && it.optLong("book") == bookId && active(it)).size();
    }

    static String authorNames(Db db, JSONObject b) {
        List<String> names = new ArrayList<>();
        JSONArray ids = b.optJSONArray("authors");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            names.add(db.byId("authors", ids.optLong(i)).optString("name"));
        }
        return String.join(", ", names);
    }

    // ---- the JSON the models parse ----

    static JSONObject bookJson(Http r, JSONObject b, boolean detail) throws Exception {
        long id = id(b);
        int copies = r.db.where("holdings", "book", id).stream().mapToInt(h -> available(r.db, h.optLong("library"), id)).sum();
        JSONObject p = r.db.byId("publishers", b.optLong("publisher"));
        String cover = Media.imageUrl(r, "cover", id);
        return o("id", id, "title", b.optString("title"), "extension", b.optString("extension"), "authors", authorNames(r.db, b),
                "size", detail ? Media.bookFile(r.db, b).length / 1024 + " KB" : "", "pages", b.optInt("pages"),
                "published_date", b.optString("published_date"), "isbn", b.optString("isbn"),
                "publisher_name", p == null ? "" : p.optString("name"), "description", b.optString("description"),
                "cover", cover, "cover_origin", cover, "price", b.optLong("price"),
                "url_profile", r.base() + "web/books/" + id + "/" + b.optString("title").toLowerCase().replaceAll("[^a-z0-9]+", "-"),
                "available_copy", copies);
    }

    static JSONObject statistic(Db db, long bookId, JSONObject user) {
        return o("rating", rating(db, bookId), "total_queues", db.count("queues", "book", bookId),
                "total_reading", db.where("items", it -> it.optLong("book") == bookId && active(it)).size(),
                "total_has_read", db.count("actions", "book", bookId, "type", "has_read"),
                "total_reviews", db.count("reviews", "book", bookId),
                "total_borrow", db.count("actions", "book", bookId, "type", "borrow"),
                "total_wishlist", db.count("actions", "book", bookId, "type", "want"),
                "has_queue", user != null && db.count("queues", "book", bookId, "user", id(user)) > 0);
    }

    /** BookItem JSON: Book, Statistic, Publisher, Authors, and the user's Item and Queue; detail adds Libraries, Store, Pricing, DiscountPromotion. */
    static JSONObject bookItem(Http r, JSONObject b, JSONObject user, boolean detail) throws Exception {
        long id = id(b);
        JSONObject p = r.db.byId("publishers", b.optLong("publisher"));
        List<JSONObject> authors = new ArrayList<>();
        JSONArray ids = b.optJSONArray("authors");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject a = r.db.byId("authors", ids.optLong(i));
            authors.add(o("id", id(a), "name", a.optString("name"), "avatar", Media.imageUrl(r, "author", id(a))));
        }
        JSONObject out = o("Book", bookJson(r, b, detail), "Statistic", statistic(r.db, id, user),
                "Publisher", o("name", p == null ? "" : p.optString("name")), "Authors", array(authors), "is_dls_book", false);
        JSONObject item = owned(r.db, user, id);
        JSONObject queue = user == null ? null : r.db.first("queues", "book", id, "user", id(user));
        out.put("Item", item == null ? null : item(r, item)).put("Queue", queue == null ? null : o("id", id(queue)));
        if (detail) {
            List<JSONObject> libraries = new ArrayList<>();
            for (JSONObject h : r.db.where("holdings", "book", id)) {
                libraries.add(LibraryRoutes.eLibrary(r, r.db.byId("libraries", h.optLong("library")), id, user));
            }
            JSONObject pricing = b.optJSONObject("pricing"), discount = b.optJSONObject("discount");
            out.put("Libraries", array(libraries)).put("Store", b.optLong("price") > 0 ? o() : null)
                    .put("Pricing", pricing == null ? null : o("id", pricing.optLong("id")));
            if (discount != null && discount.optLong("end") > System.currentTimeMillis()) {
                out.put("DiscountPromotion", o("value", discount.optString("value"), "background", discount.optString("background"),
                        "end", Db.time(discount.optLong("end"))));
            }
        }
        return out;
    }

    /** Item JSON: the user's copy, with the link to its file and the password as has_book hands them out. */
    static JSONObject item(Http r, JSONObject it) throws Exception {
        JSONObject b = r.db.byId("books", it.optLong("book"));
        if (!it.has("key")) {
            it.put("key", r.db.newToken().substring(0, 16));
        }
        int v = b.optInt("security_version");
        String name = "book-" + id(b) + (v == 4 ? ".mdrm" : Media.plainPdf(b) ? ".pdf" : ".zip");
        long end = it.optLong("end");
        int days = (int) Math.max(0, (end - System.currentTimeMillis() + Db.DAY - 1) / Db.DAY);
        return o("id", id(it), "out", r.base() + "files/" + it.getString("key") + "/" + name,
                "pass", Media.pass(r.db, b, it.optLong("user"), it.optLong("library")), "security_version", v,
                "library_id", it.optLong("library"), "key", it.getString("key"),
                "elapsed_time", end == 0 ? JSONObject.NULL : days + " days left", "end", end == 0 ? JSONObject.NULL : Db.time(end),
                "remaining_days", days, "read_percentage", it.optDouble("read_percentage", 0));
    }

    // ---- routes ----

    static Object list(Http r, List<JSONObject> books) throws Exception {
        JSONObject user = r.userOrNone();
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject b : books) {
            items.add(bookItem(r, b, user, false));
        }
        return ok(Http.page(items, r.page(), r.num("per_page", 20)));
    }

    static Object search(Http r) throws Exception {
        JSONObject user = r.userOrNone();
        String q = r.param("q").trim().toLowerCase();
        if (q.isEmpty()) {
            throw fail(400, "Type a word to search for");
        }
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject b : r.db.rows("books")) {
            JSONObject p = r.db.byId("publishers", b.optLong("publisher"));
            String text = (b.optString("title") + "|" + authorNames(r.db, b) + "|" + b.optString("isbn") + "|" + (p == null ? "" : p.optString("name"))).toLowerCase();
            if (text.contains(q)) {
                found.add(bookItem(r, b, user, false));
            }
        }
        return o("meta", o("code", 200, "page", 1, "result", found.size()), "data", array(found));
    }

    static Object similar(Http r) throws Exception {
        JSONObject b = book(r, "book_id");
        r.userOrNone();
        long root = rootCategory(r.db, b.optLong("category"));
        List<JSONObject> similar = new ArrayList<>();
        for (JSONObject other : r.db.where("books", x -> id(x) != id(b) && rootCategory(r.db, x.optLong("category")) == root)) {
            if (similar.size() < r.num("per_page", 20)) {
                similar.add(bookJson(r, other, false));
            }
        }
        return ok(o("Book", array(similar)));
    }

    /** With type_id (1 books, 2 libraries): data {"Category": [...]}; without: data [...] of book categories. */
    static Object categories(Http r) {
        long type = r.num("type_id");
        List<JSONObject> roots = r.db.where("categories", c -> c.optLong("parent") == 0 && c.optLong("type") == (type == 0 ? 1 : type));
        JSONArray out = array(roots.stream().map(c -> o("id", id(c), "name", c.optString("name"), "active", false,
                "Childs", array(r.db.where("categories", "parent", id(c)).stream()
                        .map(k -> o("id", id(k), "name", k.optString("name"), "active", false)).collect(Collectors.toList()))))
                .collect(Collectors.toList()));
        return ok(type == 0 ? out : o("Category", out));
    }

    static Object hasBook(Http r) throws Exception {
        JSONObject user = r.user();
        JSONObject it = owned(r.db, user, id(book(r, "book_id")));
        if (it == null) {
            return ok(o("has_book", false));
        }
        JSONObject item = item(r, it);
        return ok(o("has_book", true, "out", item.get("out"), "pass", item.get("pass"), "security_version", item.get("security_version"),
                "library_id", item.get("library_id"), "key", item.get("key")));
    }

    static void notOwned(Http r, JSONObject user, JSONObject b) {
        if (owned(r.db, user, id(b)) != null) {
            throw fail(400, new JSONArray().put("You already have this book"));
        }
    }

    /** Gives the user a copy; end 0 means it stays (bought or free). */
    static JSONObject addItem(Http r, JSONObject user, JSONObject b, long library, long end, boolean borrowed) throws Exception {
        JSONObject it = r.db.insert("items", o("user", id(user), "book", id(b), "library", library, "read_percentage", 0));
        if (end > 0) {
            it.put("end", end);
        }
        if (borrowed) {
            r.db.insert("actions", o("user", id(user), "book", id(b), "type", "borrow"));
        }
        r.db.delete("queues", "user", id(user), "book", id(b));
        return item(r, it);
    }

    static Object borrow(Http r) throws Exception {
        JSONObject user = r.user(), b = book(r, "book_id");
        long libraryId = r.num("library_id");
        JSONObject library = r.db.byId("libraries", libraryId);
        notOwned(r, user, b);
        if (library == null || r.db.first("holdings", "library", libraryId, "book", id(b)) == null) {
            throw fail(400, "This library does not lend this book");
        }
        if (!user.optBoolean("verified")) {
            throw failCode("unverified", "Please verify your e-mail address " + user.optString("email") + " before borrowing");
        }
        JSONObject member = r.db.first("members", "user", id(user), "library", libraryId);
        if (member == null) {
            throw fail(400, "You are not a member of " + library.optString("name"));
        }
        if (member.optLong("expires") < System.currentTimeMillis()) {
            throw fail(400, "Your membership of " + library.optString("name") + " has expired");
        }
        if (available(r.db, libraryId, id(b)) <= 0) {
            throw fail(400, "No copy left, please join the queue");
        }
        int days = library.optInt("loan_days", 7);
        if (library.optBoolean("confirm_borrow") && r.num("confirm") != 1) {
            throw failCode("request_confirm", "You will borrow this book for " + days + " days. Continue?");
        }
        return ok(addItem(r, user, b, libraryId, System.currentTimeMillis() + days * Db.DAY, true));
    }

    /** Buy, or rent at the book's price (price_id); both ask for the account password. */
    static Object buy(Http r, boolean rent) throws Exception {
        JSONObject user = r.user(), b = book(r, "book_id");
        notOwned(r, user, b);
        JSONObject pricing = b.optJSONObject("pricing");
        if (rent ? pricing == null || pricing.optLong("id") != r.num("price_id") : b.optLong("price") <= 0) {
            throw fail(400, rent ? "This book can't be rented at that price" : "This book is not for sale");
        }
        String password = r.param("password");
        if (password.isEmpty()) {
            throw failCode("request_password", "Enter your password to pay");
        }
        if (!password.equals(user.optString("password"))) {
            throw failCode("invalid_password", "Wrong password");
        }
        long end = rent ? System.currentTimeMillis() + pricing.optInt("days") * Db.DAY : 0;
        return ok(addItem(r, user, b, 0, end, false));
    }

    static Object downloadFree(Http r) throws Exception {
        JSONObject user = r.user(), b = book(r, "book_id");
        notOwned(r, user, b);
        if (!free(r.db, b)) {
            throw fail(400, "This book is not free");
        }
        return ok(addItem(r, user, b, 0, 0, false));
    }

    static Object queue(Http r) throws Exception {
        JSONObject user = r.user(), b = book(r, "book_id");
        if (owned(r.db, user, id(b)) != null) {
            throw fail(400, "You already have this book");
        }
        if (r.db.first("queues", "user", id(user), "book", id(b)) != null) {
            throw fail(400, "You are already in the queue for this book");
        }
        JSONObject q = r.db.insert("queues", o("user", id(user), "book", id(b), "created", System.currentTimeMillis()));
        return ok(o("Queue", o("id", id(q)), "position", r.db.count("queues", "book", id(b))));
    }

    static Object rate(Http r) throws Exception {
        JSONObject user = r.user(), b = book(r, "key");
        long star = r.num("star_rating");
        if (!r.param("type").equalsIgnoreCase("book") || star < 1 || star > 5) {
            throw fail(400, "Give the book 1 to 5 stars");
        }
        r.db.delete("rates", "user", id(user), "book", id(b));
        r.db.insert("rates", o("user", id(user), "book", id(b), "star", star));
        return ok("Thank you for rating " + b.optString("title"));
    }

    static Object readPercentage(Http r) throws Exception {
        JSONObject user = r.user(), b = book(r, "key");
        JSONObject it = owned(r.db, user, id(b));
        if (it == null) {
            throw fail(400, "You don't have this book");
        }
        it.put("read_percentage", Math.max(0, Math.min(100, r.num("read_percentage"))));
        return ok(o("read_percentage", it.optLong("read_percentage")));
    }
}

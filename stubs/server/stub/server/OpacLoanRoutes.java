package stub.server;

import static stub.server.Http.fail;
import static stub.server.Http.id;
import static stub.server.Http.o;
import static stub.server.Http.ok;
import static stub.server.StubServer.OPAC_PORT;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import mam.reader.ilibrary.API.API;

/**
 * The physical library's item detail and copies, and a member's loans, bookings and renewals
 * (OPAC host :8000). Loans: seed "opac_loans" {user, catalog, copy, loan_days, due_days, renewed};
 * rules: the one row of "opac_rules" {max_loan_days, pickup_days, renew_days, penalty_per_day}.
 */
class OpacLoanRoutes {

    static void register(StubServer s) {
        s.on(OPAC_PORT, "GET", "/catalog/item", OpacLoanRoutes::item);
        s.on(OPAC_PORT, "GET", "/catalog/copies", r -> {
            JSONObject c = catalog(r, r.num("id"));
            List<JSONObject> copies = new ArrayList<>();
            JSONArray a = c.optJSONArray("copies");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject copy = new JSONObject(a.getJSONObject(i).toString());
                copies.add(copy.put("access", access(r, copy)));
            }
            return ok(Http.page(copies, r.page(), r.num("per_page", 10)));
        });
        s.on(OPAC_PORT, "GET", "/member/loans", r -> {
            JSONObject u = r.user();
            boolean late = r.num("late") == 1;
            long now = System.currentTimeMillis();
            List<JSONObject> loans = new ArrayList<>();
            for (JSONObject l : r.db.where("opac_loans", l -> l.optLong("user") == id(u) && (lateDays(l, now) > 0) == late)) {
                long days = lateDays(l, now);
                loans.add(OpacRoutes.catalogItem(r, r.db.byId("catalog", l.optLong("catalog"))).put("late_days", String.valueOf(days))
                        .put("amount_of_penalty", days > 0 ? String.valueOf(days * rules(r).optLong("penalty_per_day")) : JSONObject.NULL));
            }
            return ok(Http.page(loans, r.page(), r.num("per_page", 10)).put("is_member", member(r, u)));
        });
        s.on(OPAC_PORT, "POST", "/member/booking", OpacLoanRoutes::book);
        s.on(OPAC_PORT, "POST", "/member/renew", OpacLoanRoutes::renew);
    }

    static JSONObject rules(Http r) {
        return r.db.rows("opac_rules").get(0);
    }

    static boolean member(Http r, JSONObject u) {
        return r.db.first("opac_members", "email", u.optString("email").toLowerCase()) != null;
    }

    /** Whole days past the due date: negative while days are left (-4 = four days left). */
    static long lateDays(JSONObject loan, long now) {
        return Math.floorDiv(now - loan.optLong("due"), Db.DAY);
    }

    static JSONObject catalog(Http r, long id) {
        JSONObject c = r.db.byId("catalog", id);
        if (c == null) {
            throw fail(API.RESPONSE.DATA_NOT_FOUND, "Koleksi tidak ditemukan");
        }
        return c;
    }

    /** A copy's state: on loan, booked, or what the catalogue says of it. */
    static String access(Http r, JSONObject copy) {
        return r.db.first("opac_loans", "copy", id(copy)) != null ? "Dipinjam"
                : r.db.first("opac_bookings", "copy", id(copy)) != null ? "Dipesan" : copy.optString("access");
    }

    /** The item, the dates a booking made now would have, and the user's loan of it. */
    static Object item(Http r) throws Exception {
        JSONObject u = r.user(), c = catalog(r, r.num("id")), rules = rules(r);
        JSONObject m = r.db.byId("materials", c.optString("material"));
        long now = System.currentTimeMillis();
        JSONObject data = OpacRoutes.catalogItem(r, c).put("publisher", c.optString("publisher")).put("material", m == null ? "" : m.optString("name"))
                .put("url", r.base() + "catalog/detail/" + id(c))
                .put("booking", o("booking_date", Db.time(now), "booking_expired", Db.time(now + rules.optLong("pickup_days") * Db.DAY),
                        "return_estimated", Db.time(now + rules.optLong("max_loan_days") * Db.DAY), "max_loan_days", rules.optInt("max_loan_days")));
        JSONObject loan = r.db.first("opac_loans", "user", id(u), "catalog", id(c));
        if (loan != null) {
            data.put("loan", o("loan_id", String.valueOf(id(loan)), "loan_date", Db.time(loan.optLong("loan")), "due_date", Db.time(loan.optLong("due")),
                    "renew_due_date", Db.time(loan.optLong("due") + rules.optLong("renew_days") * Db.DAY), "renew_days", rules.optInt("renew_days")));
        }
        return ok(data);
    }

    static Object book(Http r) throws Exception {
        JSONObject u = r.user(), c = catalog(r, r.num("id"));
        if (!member(r, u)) {
            throw fail(API.RESPONSE.BAD_REQUEST, "Anda belum terdaftar sebagai anggota perpustakaan.");
        }
        JSONArray copies = c.optJSONArray("copies");
        JSONObject copy = null;
        for (int i = 0; copies != null && i < copies.length(); i++) {
            copy = id(copies.getJSONObject(i)) == r.num("copy_id") ? copies.getJSONObject(i) : copy;
        }
        if (copy == null || !"Dapat dipinjam".equals(access(r, copy))) {
            throw fail(API.RESPONSE.BAD_REQUEST, "Eksemplar ini tidak dapat dipesan.");
        }
        long expires = System.currentTimeMillis() + rules(r).optLong("pickup_days") * Db.DAY;
        r.db.insert("opac_bookings", o("user", id(u), "catalog", id(c), "copy", id(copy), "expires", expires));
        return ok(o("message", "Pemesanan " + copy.optString("barcode") + " berhasil. Ambil di perpustakaan paling lambat " + Db.date(expires) + "."));
    }

    static Object renew(Http r) throws Exception {
        JSONObject u = r.user(), loan = r.db.first("opac_loans", "id", r.param("loan_id"), "user", id(u));
        if (loan == null) {
            throw fail(API.RESPONSE.DATA_NOT_FOUND, "Pinjaman tidak ditemukan");
        }
        if (lateDays(loan, System.currentTimeMillis()) > 0) {
            throw fail(API.RESPONSE.BAD_REQUEST, "Pinjaman yang terlambat tidak dapat diperpanjang.");
        }
        if (loan.optBoolean("renewed")) {
            throw fail(API.RESPONSE.BAD_REQUEST, "Pinjaman ini sudah pernah diperpanjang.");
        }
        long due = loan.optLong("due") + rules(r).optLong("renew_days") * Db.DAY;
        loan.put("due", due).put("renewed", true);
        return ok(o("message", "Perpanjangan berhasil. Kembalikan paling lambat " + Db.date(due) + ".", "due_date", Db.time(due)));
    }
}

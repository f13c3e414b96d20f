/*
 * Shows one catalogue item from the library server and pages through its copies, using Volley
 * requests. getDetail fills the header and keeps the item's booking and loan objects; the copy tap
 * and the renew button read these to start OpacBookingMain with the matching terms. getBook grows
 * the copy list, and isLoading and currentPage let only one page be in flight and stop paging
 * after a short page. When the activity is started again with a confirmation, send posts the
 * booking or renewal first and reloads everything once the reply arrives.
 */
package mam.reader.ilibrary.opac.detailopac;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.opac.Copy;
import mam.reader.ilibrary.opac.GoPolicyAlert;
import mam.reader.ilibrary.opac.booking.OpacBookingMain;
import mam.reader.ilibrary.opac.opacAdapter.DetailCopyAdapter;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

/**
 * A catalogue item of the physical library (extras "id", "url_profile_opac", "loadFrom"): its
 * fields and copies. A tapped copy is booked and the user's loan of it renewed through
 * OpacBookingMain, which comes back here with "confirm" to send the booking or the renewal.
 */
public class DetailOpac extends AppCompatActivity implements DetailCopyAdapter.DetailCopyAdapterListener,
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Codes carried in the "loadFrom" extra. startBooking gets FROM_COLLECTION_PAGE for a copy and
     * FROM_EXTENDS for a renewal, and onCreate reads FROM_EXTENDS as a renewal and any other value
     * as a booking.
     */
    public static final int FROM_COLLECTION_PAGE = 1;
    public static final int FROM_EXTENDS = 2;
    public static final int FROM_BOOKING_PAGE = 3;
    public static final int FROM_SEARCH_OPAC = 4;
    public static final int FROM_SHELF_PAGE_CURRENT_TAB = 5;
    public static final int FROM_SHELF_PAGE_AFFECTED_COLLECTION = 6;

    public static final String BUNDLE_PARAM_IS_FROM_CURRENT_TAB = "fromCurrentTab";
    public static final String BUNDLE_PARAM_FROM_WHERE = "fromWhere";

    /**
     * Base of every request address built in this class.
     */
    static final String OPAC = "http://opac.library.example:8000";

    ZalvivioApp app;
    /**
     * perPage is the page size, and getBook compares it times currentPage with the adapter's row
     * count to decide whether another page exists.
     */
    int id, currentPage, perPage = 10;
    String urlProfile, title;
    /**
     * True while a copies request is in flight, so repeated last-row binds don't send duplicate
     * requests.
     */
    boolean isLoading;
    /**
     * Set from the item detail reply; null until that reply arrives or when the server sends no
     * such object, and the click handlers read them.
     */
    JSONObject booking, loan;
    DetailCopyAdapter adapter;
    ImageView ivCover;
    MocoTextView tvTitle, tvAuthor, tvPublisher, tvMaterial, tvLoan;
    MocoButton btnRenew;
    ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_opac);
        app = (ZalvivioApp) getApplication();

        ivCover = findViewById(R.id.detail_opac_ivCover);
        tvTitle = findViewById(R.id.detail_opac_tvTitle);
        tvAuthor = findViewById(R.id.detail_opac_tvAuthor);
        tvPublisher = findViewById(R.id.detail_opac_tvPublisher);
        tvMaterial = findViewById(R.id.detail_opac_tvMaterial);
        tvLoan = findViewById(R.id.detail_opac_tvLoan);
        btnRenew = findViewById(R.id.detail_opac_btnRenew);
        progress = findViewById(R.id.detail_opac_progress);
        ListView lvCopies = findViewById(R.id.detail_opac_lvCopies);
        adapter = new DetailCopyAdapter(this, R.layout.opac_location);
        lvCopies.setAdapter(adapter);
        lvCopies.setOnItemClickListener(this);
        btnRenew.setOnClickListener(this);

        Bundle b = getIntent().getExtras();
        id = b.getInt("id");
        urlProfile = b.getString("url_profile_opac");
        // A confirmed return from OpacBookingMain sends the request first and skips load here;
        // send's reply calls load, so the screen shows the item as it is after the booking or
        // renewal.
        if (b.getBoolean("confirm")) {
            if (b.getInt("loadFrom") == FROM_EXTENDS) {
                // put returns the same object, so the calls chain into one request body.
                send("/member/renew", put(new JSONObject(), "loan_id", b.getString("loanid")));
            } else {
                send("/member/booking", put(put(new JSONObject(), "id", id), "copy_id", b.getInt("idCopy")));
            }
        } else {
            load();
        }
    }

    public void back(View v) {
        finish();
    }

    public void share(View v) {
        app.shareLinkOrText(this, urlProfile, title);
    }

    /**
     * Clearing the adapter and zeroing currentPage makes getBook's guard hold (0 rows == 0 * 10),
     * so the first page is asked for again. If a copies request is still in flight, getBook
     * returns early.
     */
    void load() {
        getDetail();
        adapter.clear();
        currentPage = 0;
        getBook();
    }

    /**
     * JSONObject.put throws a checked JSONException for a null key or a non-finite number; this
     * turns it into an unchecked one so bodies can be built inline.
     */
    static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    void getDetail() {
        JsonObjectRequest request = new JsonObjectRequest(OPAC + "/catalog/item?id=" + id + "&access_token=" + app.getToken(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        ResponseParser parser = new ResponseParser(DetailOpac.this, response);
                        if (parser.getStatusCode() != API.RESPONSE.SUCCESS) {
                            app.longToast(parser.getErrorMessageString());
                            return;
                        }
                        JSONObject data = parser.getDataObject();
                        title = data.optString("title");
                        // Keeps the profile address from the extras when the reply has no "url",
                        // so share still has a link.
                        urlProfile = data.optString("url", urlProfile);
                        tvTitle.setText(title);
                        tvAuthor.setText(data.optString("author"));
                        tvPublisher.setText(data.optString("publisher"));
                        tvMaterial.setText(data.optString("material"));
                        app.getUniversalImageLoader().displayImage(data.optString("cover"), ivCover,
                                app.getSimpleDisplayOption(ZalvivioApp.BOOK_COVER), app.getFirstAnimationDisplay());
                        booking = data.optJSONObject("booking");
                        loan = data.optJSONObject("loan");
                        // The due-date label and renew button appear only when the detail carries
                        // a loan.
                        tvLoan.setVisibility(loan == null ? View.GONE : View.VISIBLE);
                        btnRenew.setVisibility(loan == null ? View.GONE : View.VISIBLE);
                        if (loan != null) {
                            tvLoan.setText(getString(R.string.opac_loan_due) + " " + loan.optString("due_date"));
                        }
                    }
                }, errorListener);
        app.getRequestQueue().add(request);
    }

    /**
     * The next page of copies; the adapter calls it again each time its last row is bound, so a page
     * is asked for only while none is loading and the last one came full.
     */
    @Override
    public void getBook() {
        // Example with perPage 10: after page 2 with 20 rows, 20 == 2 * 10 and page 3 is asked
        // for. If page 2 brought 7 rows, 17 != 20 and paging stops there.
        if (isLoading || adapter.getCount() != currentPage * perPage) {
            return;
        }
        isLoading = true;
        progress.setVisibility(View.VISIBLE);
        JsonObjectRequest request = new JsonObjectRequest(OPAC + "/catalog/copies?id=" + id + "&per_page=" + perPage
                + "&page=" + (currentPage + 1), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Cleared before the status check, so a failed reply leaves the count unchanged
                // and the next last-row bind retries the same page.
                isLoading = false;
                progress.setVisibility(View.GONE);
                ResponseParser parser = new ResponseParser(DetailOpac.this, response);
                if (parser.getStatusCode() == API.RESPONSE.SUCCESS) {
                    // Taken from the reply rather than incremented, so the guard matches what the
                    // server says it sent.
                    currentPage = parser.getCurrentPage();
                    JSONArray copies = parser.getDataDataArray();
                    for (int i = 0; i < copies.length(); i++) {
                        adapter.add(Copy.parse(copies.optJSONObject(i)));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Clears the in-flight flag so a later bind can retry, then hides the progress bar
                // and shows the error like every other request.
                isLoading = false;
                errorListener.onErrorResponse(error);
            }
        });
        app.getRequestQueue().add(request);
    }

    /**
     * Shared error handler: hides the progress bar and toasts Volley's error text.
     */
    final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            progress.setVisibility(View.GONE);
            app.longToast(app.getVolleyError(error));
        }
    };

    /** Books the tapped copy: the dates and rules come with the item's detail. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        // Taps are ignored until the detail has brought a booking object.
        if (booking != null) {
            Copy copy = adapter.getItem(position);
            // A booking has no loan id; its dates and maximum loan days come from the item's
            // booking object.
            startBooking(FROM_COLLECTION_PAGE, copy.getId(), copy.getBarcode(), "", booking.optString("booking_date"),
                    booking.optString("booking_expired"), booking.optString("return_estimated"), booking.optInt("max_loan_days"));
        }
    }

    /** Renews the user's loan of this item, for the loan's renewal period. */
    @Override
    public void onClick(View v) {
        // A renewal has no copy id or barcode, and the renewal due date stands as both the expiry
        // and the estimated return.
        startBooking(FROM_EXTENDS, 0, "", loan.optString("loan_id"), loan.optString("loan_date"),
                loan.optString("renew_due_date"), loan.optString("renew_due_date"), loan.optInt("renew_days"));
    }

    /**
     * Passes "confirm" false so OpacBookingMain shows the terms; its confirmation comes back
     * through onCreate with "confirm" true.
     */
    void startBooking(int loadFrom, int idCopy, String barcode, String loanId, String bookingDate, String bookingExpired,
                      String returnEstimated, int maxLoadDays) {
        Intent intent = new Intent(this, OpacBookingMain.class);
        intent.putExtra("loadFrom", loadFrom);
        intent.putExtra("id", id);
        intent.putExtra("idCopy", idCopy);
        intent.putExtra("barcode", barcode);
        intent.putExtra("loanid", loanId);
        intent.putExtra("confirm", false);
        intent.putExtra("bookingDate", bookingDate);
        intent.putExtra("bookingExpired", bookingExpired);
        intent.putExtra("returnEstimated", returnEstimated);
        intent.putExtra("maxLoadDays", maxLoadDays);
        startActivity(intent);
    }

    /** Sends a confirmed booking or renewal, shows the server's notice, then the item as it is now. */
    void send(String path, JSONObject json) {
        progress.setVisibility(View.VISIBLE);
        // Adds the token to the caller's body, so the object passed in is changed.
        put(json, "access_token", app.getToken());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, OPAC + path, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progress.setVisibility(View.GONE);
                ResponseParser parser = new ResponseParser(DetailOpac.this, response);
                Bundle args = new Bundle();
                // On success the server's notice from data, otherwise its error message; either
                // way it is shown in the alert.
                args.putString("message", parser.getStatusCode() == API.RESPONSE.SUCCESS
                        ? parser.getDataObject().optString("message") : parser.getErrorMessageString());
                GoPolicyAlert alert = new GoPolicyAlert();
                alert.setArguments(args);
                alert.show(getSupportFragmentManager(), "go-policy");
                // Reloads after success and failure alike, so the screen shows the item's current
                // state.
                load();
            }
        }, errorListener);
        app.getRequestQueue().add(request);
    }
}

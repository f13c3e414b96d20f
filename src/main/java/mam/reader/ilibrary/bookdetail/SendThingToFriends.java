/*
 * Loads the accounts the user follows into a multiple-choice list and, on Send, posts the keys of
 * the ticked ones together with the book's id as a recommendation. onCreate reads the book from
 * the intent and starts the following request. Its response fills friends and the adapter side by
 * side, so a list position is also an index into friends. send reads the checked positions against
 * that shared order, and a success response closes the screen. Both requests carry the stored
 * access token, and network failures are shown as short toasts.
 */
package mam.reader.ilibrary.bookdetail;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;

/**
 * Recommends the book of extra BUNDLE_PARAMS_BOOK_ITEM (BUNDLE_PARAMS_SEND_WHAT =
 * SEND_BOOK_RECOMMENDATION) to the people the user follows: tick them, then Send.
 */
public class SendThingToFriends extends AppCompatActivity {

    public static final String BUNDLE_PARAMS_SEND_WHAT = "sendWhat";
    public static final String BUNDLE_PARAMS_BOOK_ITEM = "bookItem";
    public static final int SEND_BOOK_RECOMMENDATION = 1;

    ZalvivioApp app;
    BookItem bookItem;
    ListView lv;
    ArrayAdapter<String> adapter;
    /**
     * Kept parallel to the adapter rows: entry i is the friend whose name is row i, which is what
     * lets send map checked positions back to keys.
     */
    ArrayList<MObject> friends = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_thing_to_friends);
        app = (ZalvivioApp) getApplication();
        bookItem = getIntent().getParcelableExtra(BUNDLE_PARAMS_BOOK_ITEM);

        ((MocoTextView) findViewById(R.id.people_top_bar_tvTitle)).setText(getString(R.string.people_recommend_book));
        lv = findViewById(R.id.send_thing_to_friends_lv);
        // The multiple-choice row layout gives each name a check mark, and that checked state is
        // read back through the ListView in send.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
        lv.setAdapter(adapter);
        getFriends();
    }

    void getFriends() {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ResponseParser parser = new ResponseParser(SendThingToFriends.this, response);
                if (parser.getStatusCode() != API.RESPONSE.SUCCESS) {
                    app.shortToast(parser.getErrorMessageString());
                }
                try {
                    for (int i = 0; i < parser.getDataDataArray().length(); i++) {
                        MObject friend = MObject.parse(parser.getDataDataArray().getJSONObject(i));
                        friends.add(friend);
                        adapter.add(friend.getName());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Attaching the empty view here, rather than in onCreate, keeps the empty text
                // hidden until the first response has been handled.
                lv.setEmptyView(findViewById(R.id.send_thing_to_friends_tvEmpty));
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.shortToast(app.getVolleyError(error));
            }
        };
        // A GET with the token in the query string; a null body makes this JsonObjectRequest
        // constructor use GET.
        String url = app.getBaseUrl() + API.USER_FOLLOWING_GET + "?access_token=" + app.getToken();
        app.getRequestQueue().add(new JsonObjectRequest(url, null, responseListener, errorListener));
    }

    public void send(View v) {
        JSONObject json = new JSONObject();
        JSONArray keys = new JSONArray();
        // Positions are adapter positions, and because friends and the adapter were filled in
        // step, index i picks the same friend. For example, three rows with rows 0 and 2 ticked
        // give user_ids holding the keys of friends 0 and 2. With nothing ticked, user_ids is an
        // empty array and the request is still sent.
        SparseBooleanArray checked = lv.getCheckedItemPositions();
        for (int i = 0; i < friends.size(); i++) {
            if (checked.get(i)) {
                keys.put(friends.get(i).getKey());
            }
        }
        try {
            json.put("access_token", app.getToken());
            json.put("book_id", bookItem.getBook().getId());
            json.put("user_ids", keys);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ResponseParser parser = new ResponseParser(SendThingToFriends.this, response);
                if (parser.getStatusCode() == API.RESPONSE.SUCCESS) {
                    app.shortToast(getString(R.string.people_recommendation_sent));
                    finish();
                } else {
                    app.shortToast(parser.getErrorMessageString());
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.shortToast(app.getVolleyError(error));
            }
        };
        // With a non-null body this constructor sends a POST. The screen closes only on a success
        // status; otherwise it stays open with the ticks kept.
        app.getRequestQueue().add(new JsonObjectRequest(app.getBaseUrl() + API.BOOKS_RECOMMEND_POST, json, responseListener, errorListener));
    }

    public void back(View v) {
        finish();
    }
}

/*
 * Builds an author's or a user's page from one GET request whose address depends on the "loadwhat"
 * extra. loadPage puts the person's MObject into a single-row list and the books into a grid. The
 * more menu and its use of user exist only on a user's page, because only that branch sets user
 * and shows the more button. A tapped book opens its detail through the app object.
 */
package mam.reader.ilibrary.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.BookAdapter;
import mam.reader.ilibrary.adapter.MObjectAdapter;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.library.BookFragment;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.model.author.Author;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.notification.MessagingActivity;
import mam.reader.ilibrary.report.ReportAct;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;

/**
 * The page of an author (extra "loadwhat" LOAD_AUTHOR, "author") or a user (LOAD_USER, "user"):
 * the person as one MObjectAdapter row (photo, name, description, follow and unfollow), then their
 * books. A user's page also offers "Send message" and "Report".
 */
public class UserDetail extends AppCompatActivity implements BookAdapter.BookAdapterListener,
        AdapterView.OnItemClickListener {

    /**
     * Values of the "loadwhat" extra; a missing or other value is treated as LOAD_AUTHOR.
     */
    public static final int LOAD_AUTHOR = 1;
    public static final int LOAD_USER = 2;

    ZalvivioApp app;
    /**
     * Set only for a user's page; more() reads it for the message and report screens.
     */
    User user;
    MObjectAdapter personAdapter;
    BookAdapter bookAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_detail);
        app = (ZalvivioApp) getApplication();

        MocoTextView tvTitle = findViewById(R.id.people_top_bar_tvTitle);
        String url;
        if (getIntent().getIntExtra("loadwhat", LOAD_AUTHOR) == LOAD_USER) {
            user = getIntent().getParcelableExtra("user");
            tvTitle.setText(user.getName());
            // The more button is shown only here, so more() can only be reached when user has been
            // set.
            findViewById(R.id.people_top_bar_ibMore).setVisibility(View.VISIBLE);
            url = app.getBaseUrl() + API.USERS_DETAIL_GET + "?access_token=" + app.getToken() + "&user_id=" + user.getId();
        } else {
            Author author = getIntent().getParcelableExtra("author");
            tvTitle.setText(author.getName());
            url = app.getBaseUrl() + API.AUTHORS_DETAIL_GET + "?access_token=" + app.getToken() + "&author_id=" + author.getId();
        }

        // The person row list gets exactly one item, added by loadPage.
        personAdapter = new MObjectAdapter(this, R.layout.mobject_adapter);
        ((ListView) findViewById(R.id.user_detail_lvPerson)).setAdapter(personAdapter);
        bookAdapter = new BookAdapter(this, R.layout.book_item_xlarge_queue, BookFragment.ALL_BOOKS, 3);
        GridView gvBooks = findViewById(R.id.user_detail_gvBooks);
        gvBooks.setAdapter(bookAdapter);
        gvBooks.setOnItemClickListener(this);

        // One request fills both lists; nothing else is fetched later.
        loadPage(url);
    }

    /** data {"MObject": {MObject}, "Books": [{BookItem}]}. */
    void loadPage(String url) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ResponseParser parser = new ResponseParser(UserDetail.this, response);
                if (parser.getStatusCode() != API.RESPONSE.SUCCESS) {
                    app.shortToast(parser.getErrorMessageString());
                    return;
                }
                // A missing "MObject" or "Books" key throws and is only logged. If "Books" is the
                // missing one, the person row has already been added and the grid stays empty.
                try {
                    personAdapter.add(MObject.parse(parser.getDataObject().getJSONObject("MObject")));
                    JSONArray books = parser.getDataObject().getJSONArray("Books");
                    for (int i = 0; i < books.length(); i++) {
                        bookAdapter.add(BookItem.parse(books.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.shortToast(app.getVolleyError(error));
            }
        };
        // A GET request with no body; the token and id are already in the query string.
        app.getRequestQueue().add(new JsonObjectRequest(url, null, listener, errorListener));
    }

    public void back(View v) {
        finish();
    }

    /**
     * Any menu item other than the message item opens the report screen.
     */
    public void more(View v) {
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.getMenuInflater().inflate(R.menu.user_detail_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent;
                if (item.getItemId() == R.id.user_detail_menu_message) {
                    intent = new Intent(UserDetail.this, MessagingActivity.class);
                    intent.putExtra("user", user);
                } else {
                    intent = new Intent(UserDetail.this, ReportAct.class);
                    // The id goes as a long, with "users" naming what kind of thing is reported.
                    intent.putExtra("id", (long) user.getId());
                    intent.putExtra("type", "users");
                }
                startActivity(intent);
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BookItem book = bookAdapter.getItem(position);
        // Opens the book's detail with its id and extension, marked as coming from the library
        // page.
        app.openBookDetail(this, book.getBook().getId(), book.getBook().getExtension(), false, BookDetail.FROM_LIBRARY_PAGE);
    }

    /**
     * Left empty: all of the page's books arrive in loadPage's single reply, so nothing is fetched
     * when the grid reaches its end.
     */
    @Override
    public void onLastItem(int loadWhat) {
    }
}

/*
 * Shows a list of book categories and returns the one the user taps to the screen that started it.
 * On creation the list is first filled from a per-account text cache, if one exists, and then a
 * request for categories is sent. A successful reply replaces the cached entries, is written back
 * to the same cache file and fills the list again. Both paths go through populateData, which puts
 * an "All Categories" entry with id 0 ahead of the parsed items. Tapping an item ends the screen
 * with RESULT_OK and the item's id and name as extras.
 */
package mam.reader.ilibrary.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.CategoryAdapter;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.book.Category;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends Activity implements AdapterView.OnItemClickListener {

    Context mContext;
    ZalvivioApp app;
    ListView listView;
    CategoryAdapter adapter;

    /**
     * Set when the list was seeded from the cache, so the first successful reply knows to clear
     * those entries before adding its own; the reply resets it.
     */
    boolean hasLoadCategoryFromSDCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (ZalvivioApp) getApplication();
        mContext = this;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.category);

        initView();

        // Runs after initView, since getCategories checks the adapter that initView creates.
        getCategories();
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.reportScreen("Filter.ByCategories");
    }
    void initView() {
        listView = findViewById(R.id.category_list);
        adapter = new CategoryAdapter(mContext, R.layout.category_adapter);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    void getCategoriesFromSDCard() {
        // The cache name combines the saved email (empty if none) and the app version, so each
        // account and version has its own file; for example email user and version 3 give
        // .user_categories_3.txt.
        String file = ".%s_categories_%s.txt";
        String filename = String.format(file,
                app.getSharedPreferences().getString("email", ""), app.APP_VERSION);
        String loadedCategories = app
                .readText(filename);

        // A missing cache yields null and leaves the list empty; unparsable text is only logged.
        if (loadedCategories != null)
            try {
                JSONObject categories = new JSONObject(loadedCategories);
                populateData(categories);
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    void getCategories() {
        // The cache only seeds an empty list; the flag is set even when no cache file was found,
        // and clearing an empty adapter later does no harm.
        if (adapter.isEmpty()) {
            getCategoriesFromSDCard();
            hasLoadCategoryFromSDCard = true;
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(org.json.JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject(API.RESPONSE.META);
                    // Replies whose meta code is not success are ignored, leaving any cached
                    // entries on screen.
                    if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        if (hasLoadCategoryFromSDCard) {
                            hasLoadCategoryFromSDCard = false;
                            adapter.clear();
                        }

                        String filename = ".%s_categories_%s.txt";

                                                filename= String.format(filename,
                                app.getSharedPreferences().getString("email", ""), app.APP_VERSION);

                        // The whole reply is cached, so getCategoriesFromSDCard can pass it
                        // straight to populateData next time.
                        app.copyToFilesDir(filename, response.toString());

                        populateData(response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A timeout sends the request again while the screen stays open; the adapter is
                // no longer empty then, so the cache is not re-read. Any other error only shows a
                // toast.
                if (error instanceof TimeoutError) {
                    if (!isFinishing())
                        getCategories();
                } else
                    app.longToast("Problem loading categories, "
                            + app.getVolleyError(error));
            }
        };

        Request<JSONObject> request = new JsonObjectRequest(app.getBaseUrl()
                + API.CATEGORIES + "?client_id=" + API.ANDROID_CLIENT_ID, null,
                listener, errorListener);
        request.setTag("get-categories");

        app.getRequestQueue().add(request);

    }

    void populateData(JSONObject response) {
        try {
            // The synthetic entry with id 0 is added first, so it sits at index 0 ahead of the
            // parsed entries; a JSON error midway keeps the entries added before it.
            Category all = new Category();
            all.setId(0);
            all.setName("All Categories");
            adapter.add(all);

            JSONArray data = response.getJSONArray(API.RESPONSE.DATA);
            for (int i = 0; i < data.length(); i++) {
                Category category = Category.parse(data.getJSONObject(i));

                adapter.add(category);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Ends the screen without setting a result, so the caller gets the default canceled result
     * code.
     */
    public void close(View view) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {
        // The tapped item's id and name go back as category_id and category_name; picking All
        // Categories returns id 0.
        app.reportEvent("Book", "Filter", adapter.getItem(index).getName(), 0L);

        Intent intent = new Intent();
        intent.putExtra("category_id", adapter.getItem(index).getId());
        intent.putExtra("category_name", adapter.getItem(index).getName());
        setResult(RESULT_OK, intent);

        finish();
    }
}

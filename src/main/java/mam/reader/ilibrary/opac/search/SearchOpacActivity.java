/*
 * Runs a catalogue search over HTTP with Volley and lists the results in a paged adapter. A search
 * starts from the Enter key, the search icon, or a filter chosen in FilterDialog; each of these
 * first calls clearData, so currentPage returns to 0 and the request asks for page 1. searchOpac
 * reads the shared fields query, paramsOpac, perPage and currentPage to build the URL, and its
 * response handler appends parsed Opac items to the adapter. beforeLoad and afterLoad bracket each
 * request through isLoading, which searchNextPage checks before fetching another page.
 */
package mam.reader.ilibrary.opac.search;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.opac.Opac;
import mam.reader.ilibrary.opac.detailopac.DetailOpac;
import mam.reader.ilibrary.opac.filter.FilterDialog;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches the catalogue and shows results 10 per page in SearchOpacBookAdapter. The adapter asks
 * for later pages through searchNextPage, and FilterDialog returns through dataFilter.
 */
public class SearchOpacActivity extends AppCompatActivity implements
        View.OnClickListener,
        View.OnKeyListener,
        TextWatcher,
        AdapterView.OnItemClickListener,
        SearchOpacBookAdapter.SearchOpacBookAdapterListener,
        FilterDialog.FilterDialogListener{

    /**
     * Intent extra whose string pre-fills the search box; onCreate fills the box but does not
     * start a search.
     */
    public static String BUNDLE_PARAM_QUERY = "query";

    ProgressBar progressBar;
    ZalvivioApp app;
    FragmentActivity mContext;
    EditText etSearch;
    ImageView ivSearch, ivClear, ivFilter;
    ListView listView;
    View vEmpty, vListView;
    String query;
    SearchOpacBookAdapter adapter;
    /**
     * perPage is fixed at 10 in onCreate. currentPage counts the pages requested and is
     * incremented while the URL is built, before any response arrives.
     */
    int perPage, currentPage;
    Timer typingTimer;
    String urlProfile;
    /**
     * True from beforeLoad until afterLoad; searchNextPage makes no request while it is set.
     */
    boolean isLoading;

    MocoTextView tvLoadMore;
    ArrayList<Opac> opacs;
    Opac opac;
    /**
     * Appended to the URL straight after the encoded query, so a non-empty value needs its own
     * leading ampersand to form separate parameters; an empty value adds nothing.
     */
    String paramsOpac="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_opac_activity);
        app = (ZalvivioApp) getApplication();
        mContext = this;

        progressBar = findViewById(R.id.search_opac_activity_progress);
        etSearch = findViewById(R.id.search_opac_activity_etSearch);
        ivSearch = findViewById(R.id.search_opac_activity_ivSearch);
        ivClear = findViewById(R.id.search_opac_activity_ivClear);
        ivFilter = findViewById(R.id.search_opac_activity_ivFilter);
        tvLoadMore = findViewById(R.id.search_opac_activity_tvLoadMore);
        vEmpty = findViewById(R.id.search_opac_activity_vEmpty);
        vListView = findViewById(R.id.search_opac_activity_vListview);
        listView = findViewById(R.id.search_opac_activity_lvListView);
        adapter = new SearchOpacBookAdapter(this, R.layout.search_book_opac_adapter);
        listView.setAdapter(adapter);


        // Filtering is not offered while the app reports being offline.
        if (app.isOffline()) {
            ivFilter.setVisibility(View.GONE);
        } else {
            ivFilter.setVisibility(View.VISIBLE);
        }

        if (getIntent().hasExtra(BUNDLE_PARAM_QUERY)) {
            query = getIntent().getStringExtra(BUNDLE_PARAM_QUERY);
        } else {
            query = "";
        }
        perPage = 10;

        etSearch.setText(query);
        etSearch.setOnKeyListener(this);
        ivSearch.setOnClickListener(this);
        ivClear.setOnClickListener(this);
        ivFilter.setOnClickListener(this);
        etSearch.addTextChangedListener(this);
        listView.setOnItemClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search_opac_activity_ivFilter:
                // The filter dialog opens only when the box holds text.
                if (etSearch.getText().toString().length() > 0) {
                    DialogFilter();
                }
                break;
            case R.id.search_opac_activity_ivSearch:
                if (etSearch.getText().toString().length() > 0) {
                    // The clear and filter icons stay disabled until doneSearchOpac re-enables
                    // them when the request ends.
                    ivClear.setEnabled(false);
                    ivFilter.setEnabled(false);
                    clearData();
                    searchOpac();
                }
                break;
            case R.id.search_opac_activity_ivClear:
                etSearch.setText("");
                break;
            default:
                break;
        }
    }

    private void DialogFilter() {
        new FilterDialog().show(getSupportFragmentManager(), "filter-dialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void back(View view) {
        finish();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Handles Enter on key-down only and consumes it even when the box is empty; every other
        // key and action returns false, so the EditText processes it normally.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    // This local copy only decides whether to search; searchOpac reads the field
                    // query, which afterTextChanged keeps equal to the box's text.
                    String query = ((EditText) view).getText().toString();
                    if (query.length() > 0) {
                        app.log(this, "pencarian : " + query);
                        clearData();
                        searchOpac();
                    }
                    return true;
                default:
            }
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        query = editable.toString();
        // Cancelling the previous timer leaves only the newest edit's task pending: typing three
        // letters within two seconds yields a single task, run two seconds after the last letter.
        if (typingTimer != null)
            typingTimer.cancel();

        // debounce typing: react only after two seconds without changes
        typingTimer = new Timer();
        typingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, hence runOnUiThread for the view changes.
                // Clearing paramsOpac means a filter chosen for earlier text is not applied to the
                // new text.
                if (query.length() > 0) {
                    setParamsOpac("");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivClear.setEnabled(false);
                            ivFilter.setEnabled(true);
                        }
                    });
                }

            }
        }, 2000);
    }

    void searchOpac() {
        app.log(this, "SearchOpac");
        String url;

        // A null or empty query returns without calling beforeLoad or sending anything.
        if (query != null) {
            if (query.length() > 0) {
                String encodedQuery = query;
                try {
                    // Trims and encodes, so "two words " becomes "two+words"; if encoding fails,
                    // the untrimmed raw query is used.
                    encodedQuery = URLEncoder.encode(query.trim(), "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                beforeLoad();

                Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // afterLoad runs first so isLoading is cleared whichever branch follows,
                        // even if parsing throws.
                        afterLoad();
                        try {
                            JSONObject meta = response.getJSONObject(API.RESPONSE.META);
                            if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                                JSONObject data = response.getJSONObject("data");
                                JSONArray result = data.getJSONArray("data");
                                // Items are appended; the adapter is emptied only by clearData, so
                                // later pages extend the list.
                                if (data.getInt("total_result") > 0) {
                                    vListView.setVisibility(View.VISIBLE);
                                    opacs = new ArrayList<Opac>();
                                    opac = new Opac();
                                    for (int i = 0; i < result.length(); i++) {
                                        opac = Opac.parse(result.getJSONObject(i));
                                        adapter.add(opac);
                                        opacs.add(opac);
                                    }

                                } else {
                                    // A later page with no results leaves the rows already shown
                                    // in place; only an empty first page shows the empty view.
                                    if (currentPage == 1) {
                                        vListView.setVisibility(View.GONE);
                                        vEmpty.setVisibility(View.VISIBLE);
                                    }
                                }
                                doneSearchOpac();
                            } else if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.DATA_NOT_FOUND || meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.UNAUTHORIZED) {
                                vListView.setVisibility(View.GONE);
                                vEmpty.setVisibility(View.VISIBLE);
                                doneSearchOpac();
                            } else {
                                app.longToast(meta.optString(API.RESPONSE.ERROR_MESSAGE));
                                doneSearchOpac();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A response that lacks the expected keys ends here, showing the
                            // exception text and re-enabling input.
                            app.longToast(e.toString());
                            doneSearchOpac();
                        }
                    }
                };

                Response.ErrorListener errorListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        app.longToast(error.toString());
                        afterLoad();
                        doneSearchOpac();
                    }
                };
                // Pre-increment: after clearData the first request asks for page=1, the next for
                // page=2, and so on.
                url = "http://opac.library.example:8000/catalog/search" +
                        "?q=" + encodedQuery + paramsOpac + "&per_pages=" + perPage
                        + "&page=" + ++currentPage;

                // A null request body makes Volley send a GET.
                JsonObjectRequest request = new JsonObjectRequest(url, null, successListener, errorListener);
                app.log(this, request.getUrl());
                app.getRequestQueue().add(request);
            }
        }
    }



    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Intent intentOpac = null;
        // The tapped row's item replaces the opac field; its id and URL go to the detail screen.
        opac = adapter.getItem(position);
        urlProfile = opac.getUrl();
        // Logged-out users are sent to LoginActivity instead of the detail screen.
        if (app.isLoggedIn()) {
            intentOpac = new Intent(mContext, DetailOpac.class);
            Bundle b = new Bundle();
            intentOpac.putExtra(BookDetail.BUNDLE_PARAM_FROM_WHERE, DetailOpac.FROM_SEARCH_OPAC);
            b.putInt("id", opac.getId());
            b.putString("url_profile_opac", opac.getUrl());
            intentOpac.putExtras(b);
            startActivity(intentOpac);
        } else {
            startActivity(new Intent(SearchOpacActivity.this, LoginActivity.class));
        }
    }


    void beforeLoad() {
        isLoading = true;
        // currentPage is read before searchOpac increments it, so 0 means a first page and shows
        // the central progress bar, while later pages show the load-more footer.
        if (currentPage > 0) {
            tvLoadMore.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        vEmpty.setVisibility(View.GONE);
    }

    void afterLoad() {
        isLoading = false;
        tvLoadMore.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Re-enables the search box and the clear and filter icons at the end of every response path.
     */
    void doneSearchOpac() {
        progressBar.setVisibility(View.GONE);
        etSearch.setEnabled(true);
        ivClear.setEnabled(true);
        ivFilter.setEnabled(true);

    }

    public void setParamsOpac(String paramsOpac) {
        this.paramsOpac = paramsOpac;
    }

    /**
     * Called by the adapter when its last row is bound; loads the next page with the same query
     * and filter, unless a page is still loading or the last page came back short.
     */
    @Override
    public void searchNextPage() {
        // Example: 20 rows after page 2 gives 20 >= 2 * 10, so page 3 is requested; if page 2
        // brought only 7 rows, 17 < 20 stops further requests.
        if (!isLoading && adapter.getCount() >= currentPage * perPage) {
            searchOpac();
        }
    }

    @Override
    public void dataFilter(String params) {
        // New filter parameters replace the old ones, and clearData restarts at page 1 for the
        // current query.
        setParamsOpac(params);
        clearData();
        searchOpac();
    }


    /**
     * Resets paging and empties the list. Every fresh search calls it before searchOpac, so the
     * pre-increment yields page 1.
     */
    private void clearData() {
        app.log(this, "clear");
        this.currentPage = 0;
        adapter.clear();
    }
}

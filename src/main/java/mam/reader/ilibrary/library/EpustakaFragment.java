/*
 * Shows a paged, pull-to-refresh grid of libraries and lets the user filter it by category.
 * getEpustaka builds the URL from the current category or list mode, advances currentPage and
 * sends the request; replies add items through populateData, update totalResult and currentPage,
 * and cache page 1 per account so an empty grid can be seeded from disk before the next request.
 * beforeLoad and afterLoad bracket each request, toggling isLoading and the progress, load-more
 * and no-result views. Changing category or mode, or pulling to refresh, goes through clear, which
 * cancels pending page requests and resets paging before page 1 is loaded again.
 */
package mam.reader.ilibrary.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.staggered.pulltoreffresh.widget.StaggeredGridView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;

import java.util.ArrayList;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.EPustakaAdapter;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.epustaka.EpustakaActivity;
import mam.reader.ilibrary.fragment.ListDialogFragment;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.model.book.Category;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.view.MocoButton;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpustakaFragment extends Fragment implements
        AdapterView.OnItemClickListener, View.OnTouchListener, AdapterView.OnItemSelectedListener,
        View.OnClickListener, ListDialogFragment.ListDialogListener,
        StaggeredGridView.OnItemClickListener, PullToRefreshBase.OnRefreshListener {

    /**
     * List modes for loadWhat; any other value requests the popular sort in getEpustaka.
     */
    public static int ALL_EPUSTAKA = 0;
    public static int RECOMMENDED = 2;

    int loadWhat = ALL_EPUSTAKA;

    /**
     * Action id sent with the category dialog.
     */
    static int SELECT_CATEGORY = 1;
    public boolean isLoading = false;
    ZalvivioApp app;
    Context mContext;
    EPustakaAdapter epustakaAdapter;
    /**
     * Reported item total and last page the server confirmed; currentPage is raised before each
     * request and lowered again if it fails.
     */
    public int totalResult = 0;
    public int currentPage = 0;
    /**
     * -1 means no category filter, so loadWhat picks the endpoint; any other value is the category
     * id sent to the server.
     */
    int category = -1;

    View view;
    MocoTextView tvLoadWhat;
    ImageButton ibChoice;
    ProgressBar progress;
    MocoTextView tvNoResult;
    MocoButton tvLoadMore;
    MocoButton btnRefresh;
    EpustakaFragmentListener listener;

    PullToRefreshStaggeredGridView gvEpustaka;

    /**
     * Touch y positions at finger down and up, compared in onTouch to find the swipe direction.
     */
    float yStart;
    float yEnd;

    ProgressBar progressBarEpustaka;

    /**
     * Position in the category dialog, where 0 is the All entry and position n is categories[n-1].
     */
    int selectedCategory = ALL_EPUSTAKA;
    ArrayList<Category> categories;

    /**
     * isReload marks a pull-to-refresh load so beforeLoad shows no spinner of its own;
     * hasLoadFromSDCard marks cached items that the next successful reply must replace.
     */
    boolean isReload;
    boolean fromReset;
    boolean hasLoadFromSDCard;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement EpustakaFragmentListener or this cast throws
        // ClassCastException.
        listener = (EpustakaFragmentListener) activity;
        app = (ZalvivioApp) activity.getApplication();
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.epustaka_fragment, null);

        progressBarEpustaka = view
                .findViewById(R.id.epustaka_fragment_progressBarLibrary);

        tvLoadWhat = view
                .findViewById(R.id.epustaka_fragment_tvLoadWhat);
        ibChoice = view
                .findViewById(R.id.epustaka_fragment_ibShowWhat);
        progress = view
                .findViewById(R.id.epustaka_fragment_progress);
        tvNoResult = view
                .findViewById(R.id.epustaka_fragment_tvNoResult);
        tvLoadMore = view
                .findViewById(R.id.epustaka_fragment_btnLoad);
        btnRefresh = view
                .findViewById(R.id.epustaka_fragment_btnRefresh);

        gvEpustaka = view
                .findViewById(R.id.epustaka_fragment_gridEpustaka);
        epustakaAdapter = new EPustakaAdapter(mContext, R.layout.epustaka_adapter);
        gvEpustaka.getRefreshableView().setAdapter(epustakaAdapter);
        gvEpustaka.getRefreshableView().setOnItemClickListener(this);
        gvEpustaka.getRefreshableView().setOnTouchListener(this);
        gvEpustaka.setOnRefreshListener(this);

        ibChoice.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);

        // No library page is requested here; getEpustaka is left to its public callers and to the
        // category and mode setters.
        getCategories();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void getEpustakaFromSDCard() {
        String file = ".%s_epustakas_%s.txt";
        String filename = String.format(file,
                app.getSharedPreferences().getString("email", ""), app.APP_VERSION);
        String loadedEpustakas = app
                .readText(filename);

        // A missing cache file yields null and the grid stays empty until a reply arrives.
        if (loadedEpustakas != null)
            try {
                JSONObject epustakas = new JSONObject(loadedEpustakas);
                populateData(epustakas);
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    public void getEpustaka() {
        // Calls made before onCreateView has created the adapter do nothing.
        if (epustakaAdapter == null) {
            return;
        }

        // Cached items only seed an empty grid; the flag is set even if no cache file existed.
        if (epustakaAdapter.isEmpty()) {
            getEpustakaFromSDCard();
            hasLoadFromSDCard = true;
        }

        beforeLoad();

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(org.json.JSONObject response) {
                app.log(this, response.toString());
                fromReset = false;
                try {
                    JSONObject meta = response.getJSONObject(API.RESPONSE.META);
                    if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {

                        if (hasLoadFromSDCard) {
                            hasLoadFromSDCard = false;
                            epustakaAdapter.clear();
                        }

                        // total_result and current_page come from the data object; onTouch
                        // compares totalResult with the adapter count to decide whether more pages
                        // exist.
                        totalResult = response.getJSONObject(
                                "data").getInt("total_result");

                        currentPage = response.getJSONObject(
                                "data").getInt("current_page");

                        app.log(this, "TOTAL RESULT + PAGE " + totalResult + ":" + currentPage);

                        populateData(response);

                        // Only page 1 is written, so the disk copy holds the start of the list
                        // rather than a later page.
                        if (currentPage == 1) {
                            String file = ".%s_epustakas_%s.txt";
                            String filename = String.format(file,
                                    app.getSharedPreferences().getString("email", ""), app.APP_VERSION);
                            app.copyToFilesDir(filename, response.toString());
                        }
                    } else {
                        // A non-success reply undoes the page increment made when the URL was
                        // built, so the same page is asked for next time; page 3 failing leaves
                        // currentPage at 2.
                        currentPage--;
                        if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.DATA_NOT_FOUND) {
                            // When page 1 reports no data but the grid still holds cached items,
                            // clear removes them so stale libraries are not shown.
                            if (currentPage == 0 && !epustakaAdapter.isEmpty()) {
                                clear();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // These run after the try block whatever the parse outcome, so the refresh
                // indicator and loading state are reset on success, failure code and JSON error
                // alike.
                gvEpustaka.onRefreshComplete();
                afterLoad();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                fromReset = false;
                afterLoad();
                gvEpustaka.onRefreshComplete();
                // The page counter is rolled back as for a failed reply; btnRefresh only appears
                // for network-type errors while the grid is empty, and the host is told of those
                // errors.
                currentPage--;
                if (error instanceof TimeoutError
                        || error instanceof NetworkError
                        || error instanceof NoConnectionError) {
                    if (epustakaAdapter.getCount() == 0)
                        btnRefresh.setVisibility(View.VISIBLE);

                    EpustakaFragment.this.listener.onEpustakaTimeOut();
                }
            }
        };

        String url;
        // Each branch pre-increments currentPage, so the request asks for the page after the last
        // confirmed one: from 0 the first call sends page=1.
        if (category == -1) {
            if (loadWhat == ALL_EPUSTAKA) {
                url = app.getBaseUrl() + API.LIBRARIES_INDEX
                        + "?client_id=" + API.ANDROID_CLIENT_ID
                        + "&page=" + (++currentPage) + "&per_page=" + app.PER_PAGE;
            } else if (loadWhat == RECOMMENDED) {
                url = app.getBaseUrl() + API.LIBRARIES_SORT + "recommended?client_id="
                        + API.ANDROID_CLIENT_ID
                        + "&page=" + (++currentPage) + "&per_page=" + app.PER_PAGE;
            } else {
                url = app.getBaseUrl() + API.LIBRARIES_SORT + "populer?client_id="
                        + API.ANDROID_CLIENT_ID
                        + "&page=" + (++currentPage) + "&per_page=" + app.PER_PAGE;
            }
        } else {
            // A set category overrides loadWhat and uses the category sort endpoint.
            url = app.getBaseUrl() + API.LIBRARIES_SORT + "category?client_id="
                    + API.ANDROID_CLIENT_ID
                    + "&page=" + (++currentPage)
                    + "&category_id=" + category
                    + "&per_page=" + app.PER_PAGE;

        }

        // The fragment is the request tag so clear can cancel page requests without touching the
        // categories request, which carries a string tag.
        Request<JSONObject> request = new JsonObjectRequest(url + "&access_token=" + app.getToken(), null,
                listener, errorListener);
        request.setTag(this);

        isLoading = true;
        // the logged URL leaves out the access token
        app.log(this, url);
        app.getRequestQueue().add(request);
    }

    void populateData(JSONObject response) {
        try {
            // Items sit in data.data; each parsed library is appended, so pages accumulate in
            // server order and a JSON error stops at the first bad item.
            JSONArray data = response.getJSONObject("data").getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                ELibrary elibrary = ELibrary.Parse(data.getJSONObject(i));
                epustakaAdapter.add(elibrary);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // The item is read from the clicked view's adapter, and the host activity receives the
        // result under REQUEST_OPEN_BOOK because it starts the activity.
        ELibrary elibrary = ((EPustakaAdapter) parent.getAdapter())
                .getItem(index);

        Intent intent = new Intent(getActivity(), EpustakaActivity.class);
        intent.putExtra("elibrary", elibrary);
        getActivity().startActivityForResult(intent,
                LandingPageActivity.REQUEST_OPEN_BOOK);
    }

    boolean hasReachedBottom(ScrollView scrollView) {
        // The bottom counts as reached when the content height is at most the scroll offset plus
        // the visible height; 2000 <= 1400 + 600 holds.
        return ((LinearLayout) view.findViewById(R.id.epustaka_fragment_linear))
                .getMeasuredHeight() <= scrollView.getScrollY()
                + scrollView.getHeight();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                app.log(this, "UP");
                yEnd = event.getY();
                // With yStart 500 and yEnd 300 the finger moved up 200; the host hears
                // onEpustakaScrollUp only if 200 exceeds showHideToolbarInterval, and the reverse
                // movement gives onEpustakaScrollDown.
                if (yEnd < yStart) {
                    if (yStart - yEnd > app.showHideToolbarInterval)
                        listener.onEpustakaScrollUp();
                } else if (yEnd > yStart) {
                    if (yEnd - yStart > app.showHideToolbarInterval)
                        listener.onEpustakaScrollDown();
                }

                if (view instanceof ScrollView
                        && hasReachedBottom((ScrollView) view)) {
                    // Another page is requested only when none is in flight and fewer items are
                    // shown than the reported total.
                    if (!isLoading && epustakaAdapter.getCount() < totalResult)
                        getEpustaka();
                    app.log(this, "Has reached bottom");
                }
                break;

            case MotionEvent.ACTION_DOWN:
                app.log(this, "DOWN");
                yStart = event.getY();
                break;
        }

        // Returning false lets the grid still process the touch, so scrolling and clicks keep
        // working.
        return false;
    }

    @Override
    public void onListSelected(int action, int selectedItemPosition) {
        selectedCategory = selectedItemPosition;
        // Position 0 is the All entry added by showCategories, so other positions shift down by
        // one into categories; position 3 selects categories.get(2).
        if (selectedItemPosition == 0) {
            loadWhat = ALL_EPUSTAKA;
            // setCategory does nothing when the id is unchanged, so picking All again does not
            // reload.
            setCategory(-1);
            tvLoadWhat.setText(getResources().getString(R.string.category_epustaka));
        } else {
            setCategory(categories.get(selectedItemPosition - 1).getId());
            tvLoadWhat.setText(categories.get(selectedItemPosition - 1).getName());
        }

    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // isReload keeps beforeLoad from showing a spinner, and clear resets paging so page 1 is
        // requested again.
        isReload = true;
        clear();
        getEpustaka();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // Only position 0 triggers a reload, and not while fromReset is set; other positions show
        // a toast.
        if (position == 0) {
            if (!fromReset)
                setLoadWhatAndReload(position);
        } else {
            app.shortToast("Will be available soon");
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    void beforeLoad() {
        isLoading = true;
        // The first page shows the central progress bar, later pages show the load-more indicator,
        // and a pull-to-refresh shows neither; currentPage 2 before the increment shows load-more.
        if (!isReload) {
            if (currentPage < 1) {
                progress.setVisibility(View.VISIBLE);
                tvLoadMore.setVisibility(View.GONE);
            } else {
                progress.setVisibility(View.GONE);
                tvLoadMore.setVisibility(View.VISIBLE);
            }
        } else {
            progress.setVisibility(View.GONE);
            tvLoadMore.setVisibility(View.GONE);
        }
        tvNoResult.setVisibility(View.GONE);
    }

    void afterLoad() {
        isLoading = false;
        isReload = false;
        progress.setVisibility(View.GONE);
        tvLoadMore.setVisibility(View.GONE);
        app.log(this, "ADAPTER COUNT " + epustakaAdapter.getCount());
        // An empty adapter hides the grid and shows the no-result text; a later success makes the
        // grid visible again.
        if (epustakaAdapter.getCount() == 0) {
            tvNoResult.setVisibility(View.VISIBLE);
            gvEpustaka.setVisibility(View.GONE);
        } else {
            tvNoResult.setVisibility(View.GONE);
            gvEpustaka.setVisibility(View.VISIBLE);
        }

        // The same progress bar that getCategories shows is hidden here too.
        progressBarEpustaka.setVisibility(View.GONE);

        app.log(this, "visible ? " + ((gvEpustaka.getVisibility() == View.VISIBLE)));
    }

    public void clear() {
        // A page still pending for the previous list is cancelled, so it cannot land in this one.
        app.getRequestQueue().cancelAll(this);
        // Zeroing currentPage makes the next getEpustaka request page 1 and switches beforeLoad
        // back to the central progress bar.
        currentPage = 0;
        totalResult = 0;
        // The null check covers calls made before onCreateView.
        if (epustakaAdapter != null) {
            epustakaAdapter.clear();
            epustakaAdapter.notifyDataSetChanged();
        }

    }

    public void setCategory(int category) {
        // A fresh adapter is installed so items from the old category are not mixed in; then
        // paging is reset and page 1 of the new category is loaded.
        if (this.category != category) {
            epustakaAdapter = new EPustakaAdapter(mContext, R.layout.epustaka_adapter);
            gvEpustaka.getRefreshableView().setAdapter(epustakaAdapter);
            this.category = category;

            clear();
            getEpustaka();
        }

    }

    public void setLoadWhatAndReload(int loadWhat) {
        // As in setCategory, setting the same mode again causes no reload.
        if (loadWhat != this.loadWhat) {
            this.loadWhat = loadWhat;

            clear();
            getEpustaka();
        }
    }

    /**
     * Callbacks the host activity receives for swipe direction and for network failures while
     * loading.
     */
    public interface EpustakaFragmentListener {
        void onEpustakaScrollUp();

        void onEpustakaScrollDown();

        void onEpustakaTimeOut();
    }

    /**
     * Same behavior as the AdapterView overload, for taps delivered through the staggered grid
     * listener.
     */
    @Override
    public void onItemClick(StaggeredGridView parent, View view, int position,
                            long id) {
        ELibrary elibrary = ((EPustakaAdapter) parent.getAdapter())
                .getItem(position);

        Intent intent = new Intent(getActivity(), EpustakaActivity.class);
        intent.putExtra("elibrary", elibrary);
        getActivity().startActivityForResult(intent,
                LandingPageActivity.REQUEST_OPEN_BOOK);
    }

    @Override
    public void onClick(View v) {
        // The retry button hides itself and resumes from the page after the last confirmed one.
        if (v == btnRefresh) {
            v.setVisibility(View.GONE);
            getEpustaka();
        } else if (v == ibChoice) {
            // The dialog opens only after categories have loaded with at least one entry.
            if (categories != null && categories.size() > 0) {
                showCategories();
            }
        }
    }

    public void showCategories() {
        ArrayList<String> items = new ArrayList<>();
        // The All entry leads the list, giving the index offset that onListSelected undoes.
        items.add(getResources().getString(R.string.all));

        for (Category category : categories) {
            items.add(category.getName());
        }

        ListDialogFragment newFragment = new ListDialogFragment();

        Bundle bundle = new Bundle();
        // The dialog opens with the last choice marked.
        bundle.putInt(ListDialogFragment.SELECTED_POSITION, selectedCategory);
        bundle.putInt(ListDialogFragment.ACTION, SELECT_CATEGORY);
        bundle.putString(ListDialogFragment.TITLE, getResources().getString(R.string.category));

        bundle.putStringArrayList(ListDialogFragment.ITEMS, items);
        newFragment.setArguments(bundle);
        newFragment.setListener(this);

        newFragment.show(getChildFragmentManager(), "epustaka-category");
    }

    void getCategories() {
        progressBarEpustaka.setVisibility(View.VISIBLE);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(org.json.JSONObject response) {
                progressBarEpustaka.setVisibility(View.GONE);

                try {
                    JSONObject meta = response.getJSONObject(API.RESPONSE.META);
                    if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        // A new list replaces any previous one only on a success reply; its items
                        // are read from data.Category.
                        categories = new ArrayList<>();

                        JSONArray data = response.getJSONObject("data").getJSONArray("Category");
                        for (int i = 0; i < data.length(); i++) {
                            Category category = Category.parse(data.getJSONObject(i));
                            categories.add(category);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressBarEpustaka.setVisibility(View.GONE);
                // A failure is only logged and leaves categories as they were, null if never
                // loaded, in which case the category dialog cannot open.
                app.log(this, "Problem loading books categories, " + app.getVolleyError(error));
            }
        };

        Request<JSONObject> request = new JsonObjectRequest(app.getBaseUrl()
                + API.CATEGORIES + "?client_id=" + API.ANDROID_CLIENT_ID
                + "&type_id=2", null, listener, errorListener);

        app.log(this, request.getUrl());
        request.setTag("get-categories");

        app.getRequestQueue().add(request);

    }
}

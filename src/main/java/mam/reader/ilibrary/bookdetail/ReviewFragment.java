/*
 * Pages through a book's reviews over Volley, one request at a time. onViewCreated sets up the
 * two-line adapter and loads page 1. Each response appends its rows and stores the page it
 * returned and the page total. Binding the last row asks for the next page while more remain and
 * nothing is loading. onDestroyView cancels every pending request tagged with this fragment.
 */
package mam.reader.ilibrary.bookdetail;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.review.Review;
import mam.reader.ilibrary.util.ResponseParser;

/**
 * The reviews of the book given as argument "bookid", a page at a time; the next page loads when
 * the last row is shown. The host activity is the listener and hears the total count.
 */
public class ReviewFragment extends ListFragment {

    public interface ReviewFragmentListener {
        void onRefreshReviews(int count);

        void onRefreshComments(int count);

        void onScrollUpReview();

        void onScrollDownReview();
    }

    ZalvivioApp app;
    ReviewFragmentListener listener;
    ArrayAdapter<Review> adapter;
    /**
     * page is the last page the server returned and numPages the total; both stay 0 until the
     * first reply, so the getView check is false before then.
     */
    int page, numPages;
    /**
     * Set while a request is in flight, so binding the last row again does not send a second one.
     */
    boolean loading;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (ReviewFragmentListener) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        app = (ZalvivioApp) requireActivity().getApplication();
        setEmptyText(getString(R.string.people_no_reviews));

        adapter = new ArrayAdapter<Review>(requireActivity(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Review review = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(review.getUser().getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(review.getReview());
                // Example: page 1 of 3 with 20 rows; binding row 20 requests page 2.
                if (position == getCount() - 1 && page < numPages && !loading) {
                    loadReviews(page + 1);
                }
                return row;
            }
        };
        setListAdapter(adapter);
        // The list stays hidden until the first reply or error.
        setListShown(false);
        loadReviews(1);
    }

    void loadReviews(int p) {
        // Set before sending and cleared in both listeners.
        loading = true;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loading = false;
                ResponseParser parser = new ResponseParser(getActivity(), response);
                if (parser.getStatusCode() == API.RESPONSE.SUCCESS) {
                    // Taken from the reply, not from p.
                    page = parser.getCurrentPage();
                    numPages = parser.getNumPages();
                    try {
                        // Each element is parsed and appended. A JSONException stops the rest of
                        // this page but keeps the rows already added.
                        for (int i = 0; i < parser.getDataDataArray().length(); i++) {
                            adapter.add(Review.parse(parser.getDataDataArray().getJSONObject(i)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The count is the server's total, not the number of rows loaded.
                    listener.onRefreshReviews(parser.getTotalResult());
                } else {
                    // page and numPages stay unchanged, so the next time the last row is bound the
                    // same page is requested again.
                    app.shortToast(parser.getErrorMessageString());
                }
                setListShown(true);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                app.shortToast(app.getVolleyError(error));
                setListShown(true);
            }
        };

        // For p = 2 the query ends with "&page=2&per_page=" and the app's PER_PAGE.
        String url = app.getBaseUrl() + API.BOOKS_REVIEWS_GET + "?access_token=" + app.getToken()
                + "&book_id=" + requireArguments().getLong("bookid") + "&page=" + p + "&per_page=" + app.PER_PAGE;
        JsonObjectRequest request = new JsonObjectRequest(url, null, responseListener, errorListener);
        // The tag is what onDestroyView cancels by.
        request.setTag(this);
        app.getRequestQueue().add(request);
    }

    @Override
    public void onDestroyView() {
        // Volley delivers no callback for a cancelled request, so neither listener runs after the
        // view is gone.
        app.getRequestQueue().cancelAll(this);
        super.onDestroyView();
    }
}

/*
 * Pages through the users tied to one book for one action and lists them with follow controls.
 * onViewCreated reads the action from the arguments, sets up the adapter and requests page 1. Each
 * successful response appends its users, records the current and last page, and reports the total
 * to the host. The adapter's load-more callback asks for the next page, guarded by the loading
 * flag and the page count. Requests are tagged with the fragment and cancelled when its view is
 * destroyed.
 */
package mam.reader.ilibrary.bookdetail;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.ListFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.MObjectAdapter;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.MObject;
import mam.reader.ilibrary.util.ResponseParser;

/**
 * The users who want, queue, borrow or have read the book "key" (argument BUNDLE_PARAM_LOAD_WHAT
 * says which), with follow and unfollow, a page at a time. The host activity is the listener.
 */
public class UserActionFragment extends ListFragment implements MObjectAdapter.MObjectAdapterListener {

    public static final String BUNDLE_PARAM_LOAD_WHAT = "loadWhat";

    public static final int LOAD_USER_WANT_THIS = 1;
    public static final int LOAD_USER_QUEUE_THIS = 2;
    public static final int LOAD_USER_BORROW_THIS = 3;
    public static final int LOAD_USER_HAS_READ_THIS = 4;

    public interface UserActionListener {
        void onDoneLoadingUser(int count, int action);
    }

    ZalvivioApp app;
    UserActionListener listener;
    MObjectAdapter adapter;
    /**
     * page and numPages come from the last successful response; both stay 0 until then, so
     * onLoadMore does nothing before page 1 arrives.
     */
    int loadWhat, page, numPages;
    /**
     * True while a request is in flight. Both the success and the error callbacks clear it, so a
     * failed page can be requested again.
     */
    boolean loading;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement UserActionListener; any other activity fails here with a
        // ClassCastException.
        listener = (UserActionListener) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        app = (ZalvivioApp) requireActivity().getApplication();
        loadWhat = requireArguments().getInt(BUNDLE_PARAM_LOAD_WHAT);
        setEmptyText(getString(R.string.people_no_users));

        adapter = new MObjectAdapter(requireActivity(), R.layout.mobject_adapter);
        adapter.setListener(this);
        setListAdapter(adapter);
        // Keeps the progress state up until the first response or error turns the list back on.
        setListShown(false);
        loadUsers(1);
    }

    void loadUsers(int p) {
        loading = true;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loading = false;
                ResponseParser parser = new ResponseParser(getActivity(), response);
                if (parser.getStatusCode() == API.RESPONSE.SUCCESS) {
                    page = parser.getCurrentPage();
                    numPages = parser.getNumPages();
                    try {
                        for (int i = 0; i < parser.getDataDataArray().length(); i++) {
                            adapter.add(MObject.parse(parser.getDataDataArray().getJSONObject(i)));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reports the server's total result rather than the rows loaded so far, so the
                    // host's count does not grow page by page.
                    listener.onDoneLoadingUser(parser.getTotalResult(), loadWhat);
                } else {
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

        // The book id is read from the long argument key, and the action number is passed as it
        // is. Each request asks for PER_PAGE users.
        String url = app.getBaseUrl() + API.BOOKS_USERS_GET + "?access_token=" + app.getToken()
                + "&book_id=" + requireArguments().getLong("key") + "&action=" + loadWhat
                + "&page=" + p + "&per_page=" + app.PER_PAGE;
        JsonObjectRequest request = new JsonObjectRequest(url, null, responseListener, errorListener);
        request.setTag(this);
        app.getRequestQueue().add(request);
    }

    @Override
    public void onDestroyView() {
        // Cancels every request tagged with this fragment, so no callback touches the adapter or
        // the list after the view is gone.
        app.getRequestQueue().cancelAll(this);
        super.onDestroyView();
    }

    @Override
    public void onDoneFollowing() {
    }

    @Override
    public void onDoneUnfollowing() {
    }

    @Override
    public void onLoadMore() {
        // For example, after page 2 of 5 has loaded with nothing pending, the next call requests
        // page 3. On the last page, or while a load is running, it returns without a request.
        if (page < numPages && !loading) {
            loadUsers(page + 1);
        }
    }
}

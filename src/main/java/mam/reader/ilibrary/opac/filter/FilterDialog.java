/*
 * Dialog that lets the user pick a catalog material and a search field, then hands the choice to
 * the host activity as a query-string fragment. onCreateDialog builds two collapsible lists, fills
 * the field list with one request and the material list page by page through getMaterial, which
 * the scroll callbacks call again as the user reaches the end. Taps on a header or its surrounding
 * view open one list and close the other, and a tap on a row stores the choice in rField or
 * rIdMaterial. Confirm passes those through sendData to FilterDialogListener.dataFilter, while
 * Cancel only dismisses. Both requests go through the app's shared request queue and report
 * failures as long toasts.
 */
package mam.reader.ilibrary.opac.filter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.opac.OpacCategory;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {
    /**
     * The host activity, cast in onAttach; it receives the filter string built by sendData.
     */
    FilterDialogListener listener;
    MocoTextView tvCancel, tvConfirm, tvMaterial, tvField;
    ArrayList<String> items, itemField;
    ListView lvMaterial, lvField;
    MaterialAdapter mAdapter;
    FieldAdapter fAdapter;
    ZalvivioApp app;
    ArrayList<String> itemId;
    ImageView ivField, ivMaterial;
    View vMaterial, vField;
    /**
     * currentPage counts the material pages already requested and perPage is the expected page
     * size; together they decide when another page is loaded.
     */
    int currentPage, perPage;
    /**
     * Current selections; each stays null until a row is picked, and a null value is left out of
     * the string that sendData builds.
     */
    String rField, rIdMaterial;
    ArrayList<OpacCategory> opacCategories;
    OpacCategory opacCategory;

    int selectedPosition = 0;

    public interface FilterDialogListener {
        void dataFilter(String data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Paging restarts from zero each time the dialog is attached, so the first material
        // request asks for page 1.
        perPage = 10;
        currentPage = 0;
        app = (ZalvivioApp) getActivity().getApplication();
        // The host activity must implement FilterDialogListener, or this cast throws
        // ClassCastException.
        listener = (FilterDialogListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.filter_dialog_opac, null);

        tvCancel = view.findViewById(R.id.filter_dialog_tvCancel);
        tvConfirm = view.findViewById(R.id.filter_dialog_tvConfirm);

        opacCategories = new ArrayList<>();
        tvMaterial = view.findViewById(R.id.filter_dialog_tvMaterial);
        tvField = view.findViewById(R.id.filter_dialog_tvField);
        lvMaterial = view.findViewById(R.id.filter_dialog_lvMaterial);
        lvField = view.findViewById(R.id.filter_dialog_lvField);
        ivField = view.findViewById(R.id.filter_dialog_ivArrowBadgeField);
        ivMaterial = view.findViewById(R.id.filter_dialog_ivArrowBadge);
        vField = view.findViewById(R.id.filter_dialog_vField);
        vMaterial = view.findViewById(R.id.filter_dialog_vMaterial);

        // Both adapters exist before the requests below are queued, because the response callbacks
        // add rows directly to them.
        mAdapter = new MaterialAdapter(getContext(), R.layout.list_material_spinner);
        fAdapter = new FieldAdapter(getContext(), R.layout.list_material_spinner);
        lvMaterial.setAdapter(mAdapter);
        lvField.setAdapter(fAdapter);
        tvConfirm.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        tvMaterial.setOnClickListener(this);
        tvField.setOnClickListener(this);
        lvMaterial.setOnScrollListener(this);
        lvMaterial.setOnItemClickListener(this);
        vMaterial.setOnClickListener(this);

        lvField.setOnScrollListener(this);
        lvField.setOnItemClickListener(this);
        vField.setOnClickListener(this);

        items = new ArrayList<>();
        itemId = new ArrayList<>();
        itemField = new ArrayList<>();
        // Both requests are sent as the dialog is created, independently of each other; whichever
        // answers first fills its list first.
        getMaterial();
        getField();

        builder.setView(view);
        return builder.create();
    }

    /**
     * Fetches the whole field list in one request with no page parameter. On a success code and a
     * positive total_result, each array element is turned into a string, whatever its JSON type,
     * and appended to the field adapter.
     */
    private void getField() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject(API.RESPONSE.META);
                    if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray arrData = data.getJSONArray("data");
                        // When total_result is zero the list stays empty, and a JSONException from
                        // a missing key is only printed.
                        if (data.getInt("total_result") > 0) {
                            itemField = new ArrayList<>();
                            int length = arrData.length();
                            for (int i = 0; i < length; i++) {
                                String item = String.valueOf(arrData.get(i));
                                fAdapter.add(item);
                            }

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
                // Network or server errors are only shown to the user as a long toast; nothing is
                // retried.
                app.longToast(error.toString());
            }
        };

        Request<JSONObject> request = new JsonObjectRequest("http://opac.library.example:8000/catalog/field",
                (JSONObject) null, listener, errorListener);
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);

    }

    /**
     * Requests the next material page. Each successful response parses every array entry into an
     * OpacCategory and appends it to the material adapter, so rows accumulate across pages.
     */
    private void getMaterial() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject meta = response.getJSONObject(API.RESPONSE.META);
                    if (meta.getInt(API.RESPONSE.CODE) == API.RESPONSE.SUCCESS) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray arrData = data.getJSONArray("data");
                        if (data.getInt("total_result") > 0) {
                            // opacCategories is replaced on each response, so it holds only the
                            // latest page while the adapter holds all pages.
                            opacCategories = new ArrayList<>();
                            opacCategory = new OpacCategory();
                            int length = arrData.length();
                            for (int i = 0; i < length; i++) {
                                OpacCategory category = OpacCategory.parse(arrData.getJSONObject(i));
                                mAdapter.add(category);
                                opacCategories.add(category);
                            }
                            app.log(this, String.valueOf(items));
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
                app.longToast(error.toString());
            }
        };

        Request<JSONObject> request = new JsonObjectRequest("http://opac.library.example:8000/catalog/" +
                "" + "material?page=" + ++currentPage, (JSONObject) null, listener, errorListener);
        app.log(this, request.getUrl());
        app.getRequestQueue().add(request);

    }


    /**
     * Handles row taps for both lists, telling them apart by the list's view id; the tapped list
     * collapses and its header shows the choice.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        selectedPosition = position;
        switch (adapterView.getId()) {
            case R.id.filter_dialog_lvMaterial:
                lvMaterial.setVisibility(View.GONE);
                opacCategory = mAdapter.getItem(selectedPosition);
                // The category id is what goes into the filter, while its name is what the header
                // shows.
                rIdMaterial = opacCategory.getId();
                tvMaterial.setText(opacCategory.getName());
                mAdapter.setSelectPosition(position);
                break;
            case R.id.filter_dialog_lvField:
                lvField.setVisibility(View.GONE);
                rField = fAdapter.getItem(selectedPosition);
                tvField.setText(rField);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.filter_dialog_tvCancel:
                FilterDialog.this.dismiss();

                break;
            case R.id.filter_dialog_tvConfirm:
                // The choice is sent first and then the dialog closes; Cancel closes without
                // calling the listener.
                sendData();
                FilterDialog.this.dismiss();

                break;
            // Headers and their surrounding views behave alike. Opening either list hides the
            // other and resets the other's arrow to the dropdown icon, so opening one list never
            // leaves the other open; closing touches only the list tapped.
            case R.id.filter_dialog_tvField:
                if (lvField.getVisibility() == View.VISIBLE) {
                    lvField.setVisibility(View.GONE);
                    ivField.setImageDrawable(getResources().getDrawable(R.drawable.ic_dropdown));
                } else {
                    lvField.setVisibility(View.VISIBLE);
                    lvMaterial.setVisibility(View.GONE);
                    ivMaterial.setImageDrawable(getResources().getDrawable(R.drawable.ic_dropdown));
                    ivField.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrowdropdown));

                }
                break;
            case R.id.filter_dialog_tvMaterial:
                if (lvMaterial.getVisibility() == View.VISIBLE) {
                    ivMaterial.setImageDrawable(getResources().getDrawable(R.drawable.ic_dropdown));
                    lvMaterial.setVisibility(View.GONE);
                } else {
                    lvMaterial.setVisibility(View.VISIBLE);
                    ivField.setImageDrawable(getResources().getDrawable(R.drawable.ic_dropdown));
                    ivMaterial.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrowdropdown));
                    lvField.setVisibility(View.GONE);
                }
                break;
            case R.id.filter_dialog_vField:
                if (lvField.getVisibility() == View.VISIBLE) {
                    lvField.setVisibility(View.GONE);
                    ivField.setImageDrawable(getResources().getDrawable(R.drawable.ic_dropdown));
                } else {
                    lvField.setVisibility(View.VISIBLE);
                    lvMaterial.setVisibility(View.GONE);
                    ivMaterial.setImageDrawable(getResources().getDrawable(R.drawable.ic_dropdown));
                    ivField.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrowdropdown));

                }
                break;
            case R.id.filter_dialog_vMaterial:
                if (lvMaterial.getVisibility() == View.VISIBLE) {
                    ivMaterial.setImageDrawable(getResources().getDrawable(R.drawable.ic_dropdown));
                    lvMaterial.setVisibility(View.GONE);
                } else {
                    lvMaterial.setVisibility(View.VISIBLE);
                    ivField.setImageDrawable(getResources().getDrawable(R.drawable.ic_dropdown));
                    lvField.setVisibility(View.GONE);
                    ivMaterial.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrowdropdown));
                }
                break;
        }
    }

    /**
     * Builds a fragment in which each part starts with &, ready to append to an existing query. A
     * field of title and a material id of 3 give &field=title&material=3, only a material gives
     * &material=3, and no selection gives an empty string, which is still passed to the listener.
     */
    private void sendData() {
        String param = "";

        if (rField != null) {
            param += "&field=" + this.rField;
        }

        if (rIdMaterial != null) {
            param += "&material=" + rIdMaterial;
        }

        listener.dataFilter(param);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        // A change of scroll state re-runs the end-of-list check with the list's current figures,
        // so stopping at the bottom can also trigger loading; only the material list is paged.
        if (absListView.getId() == R.id.filter_dialog_lvMaterial) {
            onScroll(absListView, absListView.getFirstVisiblePosition(), absListView.getChildCount(), absListView.getCount());
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // loads the next material page once the end of the list is shown and every page asked for
        // so far came back full (so not while one is loading, nor after the last)
        if (absListView.getId() == R.id.filter_dialog_lvMaterial) {
            // With perPage at 10: after page 1 returns 10 rows, currentPage is 1 and 10 >= 10, so
            // reaching the bottom asks for page 2 and currentPage becomes 2. Until page 2 arrives,
            // 10 < 20 blocks further calls, and if it brings only 4 rows, 14 < 20 stops paging for
            // good.
            if (totalItemCount >= currentPage * perPage) {
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    getMaterial();
                }
            }
        }
    }
}

/*
 * Lets the user report a user or a book. onCreate reads the target "id" and "type" from the
 * intent, titles the screen by type and asks the server for report reasons, which fill the list
 * through ReasonAdapter. Tapping a reason, or a view wired to sendReport(View), posts the report
 * with the same id and type. Both requests go through the app's Volley queue and are handled in
 * callbacks. A successful report opens a dialog, and closing that dialog finishes the activity.
 */
package mam.reader.ilibrary.report;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.adapter.ReasonAdapter;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.fragment.SucceedDialogFragment3;
import mam.reader.ilibrary.model.reason.Reason;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportAct extends AppCompatActivity implements SucceedDialogFragment3.SucceedDialogFragmentListener,
        AdapterView.OnItemClickListener {
    ZalvivioApp app;
    long id;
    String type;
    ListView lv;
    ReasonAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report);

        app = (ZalvivioApp) getApplication();
        // id falls back to 0 when the intent has no "id" extra.
        id = getIntent().getLongExtra("id", 0);
        type = getIntent().getStringExtra("type");

        lv = findViewById(R.id.report_lv_reasons);
        lv.setOnItemClickListener(this);

        MocoTextView tv = findViewById(R.id.report_act_title);
        // type must not be null. "users" in any letter case gives the user title, and every other
        // value gives the book title.
        if (type.equalsIgnoreCase("users"))
            tv.setText(getString(R.string.report_user));
        else tv.setText(getString(R.string.report_book));

        getReasons();
    }

    public void back(View v) {
        finish();
    }

    public void sendReport(View v) {
        // The clicked view must be a MocoTextView, because its displayed text is sent as the
        // reason string.
        MocoTextView tv = (MocoTextView)v;
        app.log(this, tv.getText().toString());
        sendReport(tv.getText().toString());
    }

    @Override
    public void onCloseSucceedDialog() {
        finish();
    }

    void getReasons() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(ReportAct.this, response.toString());
                ResponseParser parser = new ResponseParser(ReportAct.this, response);
                if (parser.getStatusCode() == API.RESPONSE.SUCCESS) {
                    // A new adapter is made only for a non-empty array. On an empty array the
                    // adapter stays as it was (null on the first load), so the list shows no rows.
                    if (parser.getDataDataArray().length() > 0) {
                        adapter = new ReasonAdapter(ReportAct.this, R.layout.reason);
                        for (int i=0;i<parser.getDataDataArray().length();i++) {
                            try {
                                // A reason that fails to parse is skipped, and the rest are still
                                // added.
                                adapter.add(Reason.Parse(parser.getDataDataArray().getJSONObject(i)));
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Only a SUCCESS status reaches this point, so other status codes leave the
                    // list unchanged.
                    lv.setAdapter(adapter);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged. Nothing is shown to the user, and the activity
                // stays open.
                app.log(ReportAct.this, app.getVolleyError(error));
            }
        };

        String url = app.getBaseUrl() + API.REASON + "?access_token=" + app.getToken() +
                "&type=" + type;

        // With a null body, Volley's JsonObjectRequest sends a GET. The token and type travel in
        // the query string built above.
        Request<JSONObject> request = new JsonObjectRequest(url, null,
                listener, errorListener);
        // The URL carries the access token, so only the endpoint is logged
        app.log(this, app.getBaseUrl() + API.REASON);
        app.getRequestQueue().add(request);
    }

    void sendReport(String reason) {
        JSONObject data = new JSONObject();
        try {
            data.put("access_token", app.getToken());
            data.put("id", id);
            data.put("type", type);
            data.put("reason", reason);
        }
        catch(JSONException ex) {
            // If a put fails, the error is printed and the request is still sent with the fields
            // that were added before it.
            ex.printStackTrace();
        }

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                app.log(ReportAct.this, response.toString());
                ResponseParser parser = new ResponseParser(ReportAct.this, response);
                // On a non-success status the server's error message is toasted and the activity
                // stays open, so another reason can be chosen.
                if (parser.getStatusCode() != API.RESPONSE.SUCCESS) {
                    app.shortToast(parser.getErrorMessageString());
                    return;
                }
                // The dialog is shown once the server accepts the report. Closing it calls
                // onCloseSucceedDialog, which finishes this activity.
                app.showSucceedDialog3(ReportAct.this, "Berhasil",
                        "Terimakasih telah memberitahukan kami. Masukan anda dapat " +
                                "membantu kami untuk memberikan layanan yang lebih baik untuk semua");
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                app.log(ReportAct.this, app.getVolleyError(error));
            }
        };

        String url = app.getBaseUrl() + API.USER_REPORT;
        // With a non-null body, Volley's JsonObjectRequest sends a POST carrying the JSON built
        // above.
        Request<JSONObject> request = new JsonObjectRequest(url, data,
                listener, errorListener);

        app.log(this, request.getUrl());
        // The request body carries the access token, so only the report fields are logged
        app.log(this, "id=" + id + ", type=" + type + ", reason=" + reason);
        app.getRequestQueue().add(request);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Positions follow the order in which reasons were added from the server response.
        Reason reason = adapter.getItem(position);
        app.log(this, reason.getReason());
        sendReport(reason.getReason());
    }
}

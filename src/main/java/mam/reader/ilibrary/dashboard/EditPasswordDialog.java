/*
 * Collects the current and the new password, posts both with the access token to the edit-password
 * endpoint, and tells the host activity once the server accepts them. The same view serves whether
 * the fragment is shown as a dialog or added to a container, as EditPasswordActivity does. Only
 * the success path differs, dismissing the dialog in the first case. The save button's label shows
 * while the request is running.
 */
package mam.reader.ilibrary.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The current and the new password, sent in one call; on success the host activity's
 * EditPasswordDialogListener is told. Shown as a dialog, or added to a container as a form.
 */
public class EditPasswordDialog extends DialogFragment implements View.OnClickListener {

    ZalvivioApp app;
    EditText etOld, etNew;
    MocoButton btnSave;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (ZalvivioApp) getActivity().getApplication();
        View view = inflater.inflate(R.layout.edit_password, container, false);
        etOld = view.findViewById(R.id.edit_password_etOld);
        etNew = view.findViewById(R.id.edit_password_etNew);
        btnSave = view.findViewById(R.id.edit_password_btnSave);
        btnSave.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        JSONObject data = new JSONObject();
        try {
            data.put("access_token", app.getToken());
            data.put("old_password", etOld.getText().toString());
            data.put("new_password", etNew.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The label reads "saving" until either callback sets it back to save.
        btnSave.setText(getString(R.string.saving));

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                btnSave.setText(getString(R.string.save));
                ResponseParser parser = new ResponseParser(getActivity(), response);
                if (parser.getStatusCode() == API.RESPONSE.SUCCESS) {
                    // The host activity must implement EditPasswordDialogListener, or this cast
                    // throws.
                    EditPasswordDialogListener host = (EditPasswordDialogListener) getActivity();
                    // When the fragment is added to a container, DialogFragment does not show a
                    // dialog, so getShowsDialog is false and nothing is dismissed. The host then
                    // decides what happens, and EditPasswordActivity finishes itself.
                    if (getShowsDialog()) {
                        dismiss();
                    }
                    host.onNewPasswordSaved();
                } else {
                    app.shortToast(parser.getErrorMessageString());
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                btnSave.setText(getString(R.string.save));
                // Network errors use a long toast, unlike the short toast used for server-reported
                // errors above.
                app.longToast(app.getVolleyError(error));
            }
        };
        app.getRequestQueue().add(new JsonObjectRequest(app.getBaseUrl() + API.USER_EDIT_PASSWORD_POST, data,
                listener, errorListener));
    }

    public interface EditPasswordDialogListener {
        void onNewPasswordSaved();
    }
}

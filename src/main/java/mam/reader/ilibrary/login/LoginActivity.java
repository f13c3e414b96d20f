/*
 * Logs the user in from a screen with an e-mail field, a password field and a login button. login
 * builds a JSON body and posts it through the app's shared Volley queue. The button is disabled
 * while the request runs and re-enabled in both callbacks. On a success status the response's data
 * object supplies the access token and the Profile, both saved through the app. The activity then
 * returns RESULT_OK and finishes; any other outcome shows a long toast and leaves the screen open.
 */
package mam.reader.ilibrary.login;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.user.Profile;
import mam.reader.ilibrary.util.ResponseParser;
import mam.reader.ilibrary.view.MocoButton;

/**
 * Log in with e-mail and password; stores the token and the user and returns RESULT_OK.
 */
public class LoginActivity extends AppCompatActivity {

    ZalvivioApp app;
    EditText etEmail, etPassword;
    MocoButton btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast to ZalvivioApp because the request queue, base URL, toasts and token storage used
        // by login all come from the application object.
        app = (ZalvivioApp) getApplication();

        setContentView(R.layout.login);

        etEmail = findViewById(R.id.login_etEmail);
        etPassword = findViewById(R.id.login_etPassword);
        btnLogin = findViewById(R.id.login_btnLogin);
    }

    /**
     * Only the e-mail is trimmed; the password is sent exactly as typed, so leading or trailing
     * spaces in it are part of the credential.
     */
    public void login(View view) {
        JSONObject body = new JSONObject();
        try {
            body.put("email", etEmail.getText().toString().trim());
            body.put("password", etPassword.getText().toString());
            body.put("client_id", API.ANDROID_CLIENT_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Disabling the button before queuing stops a second tap from sending a duplicate login
        // while the first is pending.
        btnLogin.setEnabled(false);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                btnLogin.setEnabled(true);
                ResponseParser parser = new ResponseParser(LoginActivity.this, response);

                // The status comes from ResponseParser, not the HTTP code, so a 200 reply with a
                // failure status still reaches the else branch and its error text.
                if (parser.getStatusCode() == API.RESPONSE.SUCCESS) {
                    try {
                        // A JSONException from saving the token or parsing the profile lands in
                        // the catch, which shows a generic error and sets no result.
                        app.saveAccessToken(parser.getDataObject());
                        app.saveUserData(Profile.parse(parser.getDataObject()));
                        setResult(RESULT_OK);
                        finish();
                    } catch (JSONException e) {
                        app.longToast(getString(R.string.error_occured));
                    }
                } else {
                    app.longToast(parser.getErrorMessageString());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                btnLogin.setEnabled(true);
                app.longToast(app.getVolleyError(error));
            }
        };

        // Volley sends a JsonObjectRequest that has a non-null body as a POST to the base URL plus
        // the login path.
        Request<JSONObject> request = new JsonObjectRequest(app.getBaseUrl() + API.USER_LOGIN, body,
                listener, errorListener);
        app.getRequestQueue().add(request);
    }
}

package mam.reader.ilibrary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.user.Profile;
import stub.server.StubServer;

/** Shared test steps: the stand-in server, a signed-in seed user, waiting for Volley's answers. */
public final class TestSupport {

    /** The main seed user: member of library 1, not of library 2, membership of library 3 expired. */
    public static final String EMAIL = "andi@mail.example", PASSWORD = "rahasia123";

    private TestSupport() {
    }

    /** Starts the stand-in server (once per JVM) and reloads its seed data; call before each test. */
    public static void startServer() {
        StubServer.reset();
    }

    public static JSONObject login() throws Exception {
        return login(EMAIL, PASSWORD);
    }

    /**
     * Signs a seed user in as the app does: the login answer's data goes to ZalvivioApp.saveAccessToken
     * and saveUserData(Profile.parse(data)). Returns that data.
     */
    public static JSONObject login(String email, String password) throws Exception {
        ZalvivioApp app = (ZalvivioApp) RuntimeEnvironment.getApplication();
        HttpURLConnection c = (HttpURLConnection) new URL(app.getBaseUrl() + API.USER_LOGIN).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream os = c.getOutputStream()) {
            os.write(new JSONObject().put("email", email).put("password", password).put("client_id", API.ANDROID_CLIENT_ID)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject response = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        if (response.getJSONObject(API.RESPONSE.META).getInt(API.RESPONSE.CODE) != API.RESPONSE.SUCCESS) {
            throw new AssertionError("login refused: " + response);
        }
        JSONObject data = response.getJSONObject(API.RESPONSE.DATA);
        app.saveAccessToken(data);
        app.saveUserData(Profile.parse(data));
        return data;
    }

    /** Idles the main looper (where Volley delivers) until the condition holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met within 15 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

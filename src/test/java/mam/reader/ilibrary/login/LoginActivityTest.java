/*
 * Drives the login flow end to end under Robolectric against the test server: the landing page
 * opens the login screen for a result, a wrong password is refused with a toast, and the right one
 * finishes the screen with RESULT_OK and marks the app logged in. The landing page toolbar then
 * swaps its login item for a profile item that opens profile editing. The result has to be handed
 * back to the landing page by hand, because the two activities are built by separate controllers.
 */
package mam.reader.ilibrary.login;

import static mam.reader.ilibrary.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.TestSupport;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.dashboard.EditProfileActivity;
import mam.reader.ilibrary.landingpage.LandingPageActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        // Each test starts the server first, so the HTTP calls the activities make have something
        // to answer them.
        TestSupport.startServer();
    }

    /**
     * Fills both fields and clicks login. Callers wait for the effect instead of asserting
     * straight after, because the answer comes back asynchronously.
     */
    static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.login_etPassword)).setText(password);
        login.findViewById(R.id.login_btnLogin).performClick();
    }

    @Test
    public void logInFromHomeMenuAfterWrongPasswordIsRefused() throws Exception {
        ZalvivioApp app = (ZalvivioApp) RuntimeEnvironment.getApplication();
        LandingPageActivity home = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        Toolbar toolbar = home.findViewById(R.id.landing_page_toolbar);
        // Runs the tasks queued on the main looper during setup, so the toolbar menu is in its
        // settled state before its items are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toolbar.getMenu().findItem(R.id.landing_page_menu_login).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.landing_page_menu_profile).isVisible());

        shadowOf(home).clickMenuItem(R.id.landing_page_menu_login);
        // The landing page starts login for a result, so the started intent is read back with its
        // request code. That same intent is then used both to build the login activity and later
        // to return the result.
        ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ZalvivioApp.LOGIN_REQUEST_CODE, open.requestCode);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, open.intent).setup().get();

        logIn(login, TestSupport.EMAIL, "salah");
        // On refusal the only signal is the toast: the login screen stays open and the app stays
        // logged out, as the next two asserts check.
        waitFor(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(app.isLoggedIn());

        logIn(login, TestSupport.EMAIL, TestSupport.PASSWORD);
        // Success finishes the login activity itself, and the app's active user is then the seed
        // account returned by the server.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(app.isLoggedIn());
        assertEquals("Andi Pratama", app.getActiveUser().getName());

        // Handing RESULT_OK back with the original intent runs the landing page's result handling.
        // Idling again lets any queued UI work run before the menu is read.
        shadowOf(home).receiveResult(open.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = toolbar.getMenu();
        assertFalse(menu.findItem(R.id.landing_page_menu_login).isVisible());
        assertTrue(menu.findItem(R.id.landing_page_menu_profile).isVisible());
        shadowOf(home).clickMenuItem(R.id.landing_page_menu_profile);
        assertEquals(EditProfileActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}

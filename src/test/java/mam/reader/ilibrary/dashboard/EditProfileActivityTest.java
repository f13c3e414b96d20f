/*
 * Robolectric tests drive EditProfileActivity against the stub server, with
 * TestSupport.startServer and TestSupport.login run before every test. Each test opens the screen
 * through open(), which blocks until the profile has filled the username field. The tests then act
 * through the activity's fields, its dialogs, the intents it starts and the toasts it shows. click
 * and find locate a control by its visible label, so tests can press buttons that have no exposed
 * field. Saved state, such as an edited address or a new avatar, is checked by opening a second
 * instance and reading it back.
 */
package mam.reader.ilibrary.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.TestSupport;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.service.UpdateAvatarService;

/** The signed-in seed user's profile screen, opened with no extras as the home screen's menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {

    /**
     * The application under test, cast to ZalvivioApp so tests can read its login state and shared
     * preferences.
     */
    ZalvivioApp app;

    /**
     * Before every test this runs TestSupport.startServer and then TestSupport.login, so the
     * screen loads the seed user's profile unless a test signs in as someone else.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.login();
        app = (ZalvivioApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the activity through its full lifecycle with a plain intent, then waits for a non-empty
     * username because the profile fills in after creation; reading fields earlier would see blank
     * text.
     */
    EditProfileActivity open() throws Exception {
        EditProfileActivity a = Robolectric.buildActivity(EditProfileActivity.class,
                new Intent(app, EditProfileActivity.class)).setup().get();
        TestSupport.waitFor(() -> a.etUsername.getText().length() > 0);
        return a;
    }

    /** Clicks the button labelled text. */
    static void click(Activity a, String text) {
        // The search starts at the content root. If no view has exactly that text, find returns
        // null and performClick throws a NullPointerException.
        find(a.findViewById(android.R.id.content), text).performClick();
    }

    /**
     * Depth-first search that returns the first TextView, buttons included, whose whole text
     * equals text. Children are visited in index order, and the loop condition stops at any view
     * that is not a ViewGroup, so a tree with no match returns null.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void profileLoadsAndASavedEditReadsBack() throws Exception {
        EditProfileActivity a = open();
        assertEquals("Andi Pratama", a.etUsername.getText().toString());
        assertEquals("andi@mail.example", a.etEmail.getText().toString());
        assertEquals("Suka membaca sejarah.", a.etBio.getText().toString());
        assertEquals("081234567801", a.etPhone.getText().toString());

        // Only the address is edited, so reading it back from a fresh instance shows the save
        // outlived this activity.
        a.etAddress.setText("Jl. Pramuka 5");
        a.btnSave.performClick();
        // Saving shows a dialog under the tag succeed-dialog. Pressing its positive button
        // finishes the screen with RESULT_OK.
        TestSupport.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("succeed-dialog") != null);
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("succeed-dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        // A new instance reloads the profile, so the edited address must come back from storage
        // rather than from this view.
        assertEquals("Jl. Pramuka 5", open().etAddress.getText().toString());
    }

    @Test
    public void anEmptyBioShowsItsPlaceholderAsAHintAndStaysEmptyWhenSaved() throws Exception {
        // Replaces the setUp session with a second seed user whose bio is empty.
        TestSupport.login("budi@mail.example", "budi1234");
        EditProfileActivity a = open();
        assertEquals("", a.etBio.getText().toString());
        assertEquals("No description", a.etBio.getHint().toString());

        // The bio is left untouched, so the save must send an empty about and not the hint text;
        // the profile fetched straight from the API shows this.
        a.btnSave.performClick();
        TestSupport.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("succeed-dialog") != null);
        assertEquals("", TestSupport.get(API.USER_PROFILE_GET).getJSONObject("data").getJSONObject("User").getString("about"));
    }

    @Test
    public void photoPickedFromTheGalleryIsUploaded() throws Exception {
        EditProfileActivity a = open();
        click(a, "Change photo");
        // Item 1 of the photo-source dialog is the gallery, which starts an ACTION_GET_CONTENT
        // pick for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG is 300 by 200, and the checks below expect a 200 by 200 bitmap, the size of its
        // shorter side.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri image = Uri.parse("content://gallery.example/images/1");
        // The content resolver serves these PNG bytes for the URI, so the activity decodes the
        // image as it would a real gallery item.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(200, a.selectedAva.getWidth());
        assertEquals(200, a.selectedAva.getHeight());
        assertEquals(View.VISIBLE, a.progressPhoto.getVisibility());

        // The activity starts UpdateAvatarService itself. The test then runs onStartCommand with
        // that same intent, after which the progress view must hide and the success toast must
        // appear.
        Intent upload = shadowOf(app).getNextStartedService();
        Robolectric.buildService(UpdateAvatarService.class, upload).create().get().onStartCommand(upload, 0, 1);
        TestSupport.waitFor(() -> a.progressPhoto.getVisibility() == View.GONE);
        assertEquals("Foto anda berhasil diperbaharui", ShadowToast.getTextOfLatestToast());

        // Reopening the screen refreshes the profile. After this one upload, the stored avatar
        // value must end with ?v=1.
        open();
        assertTrue(app.getSharedPreferences().getString("avatar", "").endsWith("?v=1"));
    }

    /** Decoded as a device does, where a file that is not an image decodes to nothing. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedFileThatIsNoImageIsRefusedWithAMessage() throws Exception {
        EditProfileActivity a = open();
        click(a, "Change photo");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;

        Uri notAnImage = Uri.parse("content://gallery.example/files/1");
        // Plain text bytes under a content URI. With native graphics they decode to nothing, so
        // the screen must show the failure toast and start no upload service.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(notAnImage, () -> new ByteArrayInputStream("catatan".getBytes()));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(notAnImage));
        assertEquals("Could not change the photo", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void passwordChangeNeedsTheCurrentOneThenSignsOut() throws Exception {
        EditProfileActivity a = open();
        // The password dialog is looked up by its fragment tag, edit-password, once it has been
        // shown.
        click(a, "Change password");
        TestSupport.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("edit-password") != null);
        EditPasswordDialog d = (EditPasswordDialog) a.getSupportFragmentManager().findFragmentByTag("edit-password");

        // A wrong current password must only produce the wrong-password toast. The same dialog
        // instance is then reused for the second attempt.
        d.etOld.setText("salah");
        d.etNew.setText("baru12345");
        d.btnSave.performClick();
        TestSupport.waitFor(() -> "Wrong current password".equals(ShadowToast.getTextOfLatestToast()));

        // With the correct current password the change succeeds, the app ends the session and the
        // landing page is started.
        d.etOld.setText(TestSupport.PASSWORD);
        d.btnSave.performClick();
        TestSupport.waitFor(() -> !app.isLoggedIn());
        assertEquals(LandingPageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Signing in with the new password shows that the server stored it.
        TestSupport.login(TestSupport.EMAIL, "baru12345");
    }

    @Test
    public void signOutClearsTheSession() throws Exception {
        EditProfileActivity a = open();
        // No waiting follows the click, so the sign-out and the start of the landing page must
        // already have happened by the time it returns.
        click(a, "Sign out");

        assertFalse(app.isLoggedIn());
        assertEquals("", app.getSharedPreferences().getString("email", ""));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(LandingPageActivity.class.getName(), home.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK clears the existing task when the landing page starts, so the
        // profile screen is not left behind it.
        assertNotEquals(0, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}

/*
 * Exercises the one-to-one messaging screen and the report screen under Robolectric, with the seed
 * user logged in. A second seed user's token is kept so the test can send messages straight
 * through the server's HTTP send endpoint. Each test opens the conversation with an intent
 * carrying only the other user's id and name. It then waits on the adapter count and the
 * activity's isLoading flag, because paging, sending, live delivery, blocking and reporting all
 * finish asynchronously. A custom application subclass watches the log to tell when the live
 * stream has connected, and the controller is destroyed after each test so no open screen carries
 * over.
 */
package mam.reader.ilibrary.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.TestSupport;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.model.reason.Reason;
import mam.reader.ilibrary.model.user.User;
import mam.reader.ilibrary.report.ReportAct;

/** A conversation of the seed user Andi (1) with Budi (2), as a user's page opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MessagingActivityTest.App.class)
public class MessagingActivityTest {

    /** The app, noting when MessagingActivity's live event stream is connected (its onConnect logs "CONNECT"). */
    public static class App extends ZalvivioApp {
        /**
         * Volatile so that the test thread polling it through waitFor sees a write made on
         * whatever thread calls log.
         */
        volatile boolean connected;

        @Override
        public void log(Object clazz, String message) {
            // Only ever sets the flag; later log messages never clear it, so one connect counts
            // for the rest of the test.
            connected |= "CONNECT".equals(message);
        }
    }

    App app;
    String budiToken;
    ActivityController<MessagingActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // The second user's login is done first only to keep their token for budiSends. The
        // no-argument login that follows is the account the conversation is opened under.
        budiToken = TestSupport.login("budi@mail.example", "budi1234").getString("access_token");
        TestSupport.login();
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Null when a test never opened a conversation, as in the two report tests.
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Opens the conversation with the second user, id 2, passed as the intent's user extra. The
     * controller is kept so that tearDown, or a test, can destroy this screen.
     */
    MessagingActivity open() {
        User budi = new User();
        budi.setId(2);
        budi.setName("Budi Santoso");
        controller = Robolectric.buildActivity(MessagingActivity.class,
                new Intent(app, MessagingActivity.class).putExtra("user", budi)).setup();
        return controller.get();
    }

    /** Budi sends a message through the server. */
    void budiSends(String text) throws Exception {
        // Posts a JSON body to the send endpoint with the second user's token and the seed user,
        // id 1, as recipient, then requires meta.code 200 in the reply. A refused send therefore
        // fails here rather than as a later wait timeout.
        HttpURLConnection c = (HttpURLConnection) new URL(app.getBaseUrl() + API.MESSAGE_SEND_POST).openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(new JSONObject().put("access_token", budiToken).put("recipient_id", 1).put("message", text)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONObject("meta").getInt("code"));
    }

    /**
     * Message text at an adapter position. Position 0 is the oldest row shown, as the paging
     * test's order shows.
     */
    static String text(MessagingActivity a, int position) {
        return a.adapter.getItem(position).getMessage().getMessage();
    }

    @Test
    public void conversationShowsCachedPageThenServerPagesAndPrependsEarlierOnes() throws Exception {
        // Twenty sent messages fill the server's first page, which pushes the five older seed
        // messages onto a second page.
        for (int i = 1; i <= 20; i++) {
            budiSends("pesan " + i);
        }
        // Writes a cached first page under the name the activity reads, built from the account,
        // the other user's id 2 and the app version. It holds a single message, so the cached view
        // can be told apart from the server's.
        app.copyToFilesDir(".andi@mail.example_conversation_2_" + app.APP_VERSION + ".txt",
                "{\"meta\":{\"code\":200},\"data\":{\"current_page\":1,\"num_pages\":1,\"data\":[{\"Sender\":{\"id\":2},"
                        + "\"Recipient\":{\"id\":1},\"Message\":{\"id\":1,\"message\":\"tersimpan\"}}]}}");

        // Stopping the request queue keeps the server request from running, so the rows seen right
        // after opening come from the cache alone.
        app.getRequestQueue().stop();
        MessagingActivity a = open();
        assertEquals("Budi Santoso", a.tvTitle.getText().toString());
        assertEquals(1, a.adapter.getCount());
        assertEquals("tersimpan", text(a, 0));

        // Restarting the queue lets the held request go out. The server's first page of 20 then
        // replaces the single cached row, and the load-more footer shows because more pages exist.
        app.getRequestQueue().start();
        TestSupport.waitFor(() -> a.adapter.getCount() == 20 && !a.isLoading);
        assertEquals("pesan 1", text(a, 0));
        assertEquals("pesan 20", text(a, 19));
        assertEquals(View.VISIBLE, a.tvLoadMore.getVisibility());

        // Loading more prepends the older page, giving 20 + 5 = 25 rows. The oldest seed message
        // moves to position 0, the newest sent one to 24, and the footer hides after the last
        // page.
        a.tvLoadMore.performClick();
        TestSupport.waitFor(() -> a.adapter.getCount() == 25 && !a.isLoading);
        assertEquals("Halo Andi, sudah baca buku sejarah kota?", text(a, 0));
        assertEquals("pesan 20", text(a, 24));
        assertEquals(View.GONE, a.tvLoadMore.getVisibility());
    }

    @Test
    public void sentMessageShowsAtOnceReachesServerAndIsRestoredWhenRefused() throws Exception {
        MessagingActivity a = open();
        // A conversation with no sent messages holds the five seed messages.
        TestSupport.waitFor(() -> a.adapter.getCount() == 5 && !a.isLoading);

        a.etMessage.setText("Besok saya ke perpustakaan.");
        // The sent message is appended and the input cleared before the server answers. The wait
        // then sees its message id change to the one the server assigned.
        a.btnSend.performClick();
        assertEquals(6, a.adapter.getCount());
        assertEquals("Besok saya ke perpustakaan.", text(a, 5));
        assertEquals("", a.etMessage.getText().toString());
        TestSupport.waitFor(() -> a.adapter.getItem(5).getMessage().getId() == 7);
        // Destroying the screen and reopening it shows the message was stored on the server, not
        // only added locally.
        controller.destroy();

        MessagingActivity again = open();
        TestSupport.waitFor(() -> again.adapter.getCount() == 6 && !again.isLoading);
        assertEquals("Besok saya ke perpustakaan.", text(again, 5));

        // Blocking first makes the server refuse the next send. The message still shows at once,
        // giving 7 rows, and on refusal it is removed, back to 6, with its text put back in the
        // input.
        again.findViewById(R.id.messaging_block).performClick();
        TestSupport.waitFor(() -> again.isBlocked);
        again.etMessage.setText("Masih di sana?");
        again.btnSend.performClick();
        assertEquals(7, again.adapter.getCount());
        TestSupport.waitFor(() -> again.adapter.getCount() == 6);
        assertEquals("Masih di sana?", again.etMessage.getText().toString());
    }

    @Test
    public void liveMessageFromTheFriendAppears() throws Exception {
        MessagingActivity a = open();
        // Sending before the stream connects could miss the live event, so the test also waits for
        // the app's connected flag.
        TestSupport.waitFor(() -> app.connected && a.adapter.getCount() == 5 && !a.isLoading);

        budiSends("Sudah sampai?");
        TestSupport.waitFor(() -> a.adapter.getCount() == 6);
        assertEquals("Sudah sampai?", text(a, 5));
        assertEquals(2, a.adapter.getItem(5).getSender().getId());
    }

    /**
     * Resource id the ImageView's drawable was created from, which is compared against the
     * expected icon.
     */
    static int icon(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void blockThenUnblockShowTheirStatus() throws Exception {
        MessagingActivity a = open();
        // Waits for the initial block status from the server before clicking, so the first click
        // toggles a known state.
        TestSupport.waitFor(() -> "Block".equals(a.tvBlock.getText().toString()));
        assertEquals(R.drawable.ic_block_active_39, icon(a.ibBlock));

        // Each click toggles blocking on the server, and the label and icon follow its answer,
        // ending back at the unblocked look.
        a.findViewById(R.id.messaging_block).performClick();
        TestSupport.waitFor(() -> "Blocked".equals(a.tvBlock.getText().toString()));
        assertEquals(R.drawable.ic_block_inactive_41, icon(a.ibBlock));

        a.findViewById(R.id.messaging_block).performClick();
        TestSupport.waitFor(() -> "Block".equals(a.tvBlock.getText().toString()));
        assertEquals(R.drawable.ic_block_active_39, icon(a.ibBlock));
    }

    @Test
    public void reportShowsReported() throws Exception {
        MessagingActivity a = open();
        TestSupport.waitFor(() -> "Report".equals(a.tvReport.getText().toString()));

        // A report sets the label, the icon and the isReported flag together.
        a.findViewById(R.id.messaging_report).performClick();
        TestSupport.waitFor(() -> "Reported".equals(a.tvReport.getText().toString()));
        assertEquals(R.drawable.ic_report_inactive_40, icon(a.ibReport));
        assertTrue(a.isReported);
    }

    @Test
    public void reportUserFromTheirPageWithAReason() throws Exception {
        // Reports user id 2 with the type "users". The reason list is loaded from the server and
        // holds two entries.
        ReportAct r = Robolectric.buildActivity(ReportAct.class,
                new Intent(app, ReportAct.class).putExtra("id", 2L).putExtra("type", "users")).setup().get();
        ListView reasons = r.findViewById(R.id.report_lv_reasons);
        TestSupport.waitFor(() -> reasons.getAdapter() != null && reasons.getAdapter().getCount() == 2);
        assertEquals("Spam", ((Reason) reasons.getAdapter().getItem(0)).getReason());

        // Choosing the first reason submits the report. The success dialog is found by its
        // fragment tag, and its positive button finishes the screen.
        reasons.performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> r.getSupportFragmentManager().findFragmentByTag("succeed-dialog") != null);
        DialogFragment dialog = (DialogFragment) r.getSupportFragmentManager().findFragmentByTag("succeed-dialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(r::isFinishing);
    }

    @Test
    public void reportOfAUserWhoIsGoneShowsTheServersRefusal() throws Exception {
        // Id 99 matches no user on the server, so the refusal is shown as a toast, no success
        // dialog is added and the screen stays open.
        ReportAct r = Robolectric.buildActivity(ReportAct.class,
                new Intent(app, ReportAct.class).putExtra("id", 99L).putExtra("type", "users")).setup().get();
        ListView reasons = r.findViewById(R.id.report_lv_reasons);
        TestSupport.waitFor(() -> reasons.getAdapter() != null && reasons.getAdapter().getCount() == 2);

        reasons.performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> "Nothing to report".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(r.getSupportFragmentManager().findFragmentByTag("succeed-dialog"));
        assertFalse(r.isFinishing());
    }
}

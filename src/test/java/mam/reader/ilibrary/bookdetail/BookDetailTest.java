/*
 * Robolectric tests of the book detail screen against the test server. Before each test the server
 * is reset and a seed user signed in. The tests cover details, rating, deep links, borrowing,
 * joining a library, queueing, recreation, audio playback, e-mail verification and reporting.
 * Screens are opened as the app opens them, through ZalvivioApp.openBookDetail on a host activity,
 * and the started intent is then built into the real screen. Server answers arrive on the main
 * looper, so checks poll with TestSupport.waitFor and find dialogs by fragment tag.
 * VideoDetailTest reuses the static helpers here.
 */
package mam.reader.ilibrary.bookdetail;

import static mam.reader.ilibrary.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.TestSupport;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.download.DownloadService;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.model.elibrary.ELibrary;
import mam.reader.ilibrary.model.reason.Reason;
import mam.reader.ilibrary.report.ReportAct;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

    /**
     * Application instance, used for the base URL and the files directory.
     */
    ZalvivioApp app;

    @Before
    public void setUp() throws Exception {
        // The server must be reset before the login, so the login meets freshly loaded seed data.
        TestSupport.startServer();
        TestSupport.login();
        app = (ZalvivioApp) RuntimeEnvironment.getApplication();
    }

    /** Starts the detail screen the way ZalvivioApp.openBookDetail does, from the library page. */
    static <T extends Activity> T open(Class<T> screen, long bookId, String extension) throws Exception {
        // A bare Activity is built only to have something to call openBookDetail from.
        return open(Robolectric.buildActivity(Activity.class).setup().get(), screen, bookId, extension);
    }

    static <T extends Activity> T open(Activity host, Class<T> screen, long bookId, String extension) throws Exception {
        ((ZalvivioApp) host.getApplication()).openBookDetail(host, bookId, extension, false, BookDetail.FROM_LIBRARY_PAGE);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The started intent must name the requested screen class, so the test never builds a
        // screen that the app would not have opened.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** As open, but the screen's controller is handed back, for pausing or recreating it. */
    static ActivityController<BookDetail> build(long bookId, String extension) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ((ZalvivioApp) host.getApplication()).openBookDetail(host, bookId, extension, false, BookDetail.FROM_LIBRARY_PAGE);
        // The controller is returned after setup instead of get(), so tests can still pause,
        // resume or recreate the screen.
        return Robolectric.buildActivity(BookDetail.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    /**
     * Returns null while no fragment with that tag is added. The cast assumes the fragment's
     * dialog is an AlertDialog.
     */
    static AlertDialog dialog(FragmentActivity a, String tag) {
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : (AlertDialog) f.getDialog();
    }

    static AlertDialog press(FragmentActivity a, String tag, int button) throws Exception {
        // Dialogs appear only after a server answer, so this waits until the tagged dialog exists
        // and is showing before clicking a DialogInterface.BUTTON_* button.
        waitFor(() -> dialog(a, tag) != null && dialog(a, tag).isShowing());
        AlertDialog d = dialog(a, tag);
        d.getButton(button).performClick();
        return d;
    }

    static String message(AlertDialog d) {
        // Reads the text through the platform's android.R.id.message view inside the AlertDialog.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static void chooseLibrary(BookDetail d, int libraryId) throws Exception {
        // Waits until the book is known to be outside the collection and its statistic has
        // arrived. Only then does the get button lead to the library chooser.
        waitFor(() -> d.bookStatus == BookDetail.STATUS_NOT_COLLECTION && d.bookItem.getStatistic() != null);
        chooseLibrary(d, R.id.book_detail_vGetBook, libraryId);
    }

    /** Get on a book the user doesn't have: ChooseLibrary lists its libraries; the one with libraryId is tapped. */
    static void chooseLibrary(Activity d, int getButton, int libraryId) throws Exception {
        d.findViewById(getButton).performClick();
        Intent intent = shadowOf(d).getNextStartedActivity();
        // The intent started by the get click is built into a real ChooseLibrary activity.
        ChooseLibrary c = Robolectric.buildActivity(ChooseLibrary.class, intent).setup().get();
        ListView lv = c.findViewById(R.id.choose_library_lv);
        int position = 0;
        // Finds the adapter position whose library id matches. The loop assumes that id is in the
        // list.
        while (((ELibrary) lv.getAdapter().getItem(position)).getLibrary().getId() != libraryId) {
            position++;
        }
        // getView builds a new row for that position, and clicking it makes the choice. The
        // chooser must then be finishing with a result.
        lv.getAdapter().getView(position, null, lv).performClick();
        ShadowActivity result = shadowOf(c);
        assertTrue(c.isFinishing());
        // Delivers the chooser's result code and intent to the calling screen, keyed by the
        // original request intent, as the framework would after the chooser finishes.
        shadowOf(d).receiveResult(intent, result.getResultCode(), result.getResultIntent());
    }

    static Intent downloadStarted() throws Exception {
        // Waits for a service start on the application, then takes it from the queue and checks it
        // targets DownloadService. Each call takes one start.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        return service;
    }

    @Test
    public void showsDetailOwnershipSimilarBooksAndSynopsis() throws Exception {
        BookDetail d = open(BookDetail.class, 1, "pdf");
        TextView getBook = d.findViewById(R.id.book_detail_tvGetBook);
        // Four asynchronous results are awaited together: owned status, similar books loaded, the
        // button text switched to download, and the statistic present.
        waitFor(() -> d.bookStatus == BookDetail.STATUS_COLLECTION && d.recBookAdapter.getCount() > 0
                && getBook.getText().toString().equals(d.getString(R.string.download)) && d.bookItem.getStatistic() != null);
        assertEquals("Sejarah Kota Balikpapan", ((TextView) d.findViewById(R.id.book_detail_tvTitle)).getText().toString());
        assertEquals("Rahmat Hidayat", ((TextView) d.findViewById(R.id.book_detail_tvAuthor)).getText().toString());
        assertEquals("2018", ((TextView) d.findViewById(R.id.book_detail_tvPublicationDate)).getText().toString());
        assertEquals(4.5f, ((RatingBar) d.findViewById(R.id.book_detail_rating)).getRating(), 0.01f);

        // The first child of the recommended list holds a row whose first child is the first
        // similar book. Tapping it must start a detail screen whose "bookId" extra is that book's
        // id.
        ViewGroup row = (ViewGroup) ((ViewGroup) d.hlvRecommended.getChildAt(0)).getChildAt(0);
        row.getChildAt(0).performClick();
        Intent similar = shadowOf(d).getNextStartedActivity();
        assertEquals(d.recBookAdapter.getItem(0).getBook().getId(), similar.getLongExtra("bookId", 0));

        d.findViewById(R.id.book_detail_tvSynopsis).performClick();
        SynopsisActivity synopsis = Robolectric.buildActivity(SynopsisActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
        // The synopsis text is trimmed before comparing, so surrounding whitespace does not count.
        assertEquals("Kisah kota minyak dari kampung nelayan hingga kota modern.",
                ((TextView) synopsis.findViewById(R.id.synopsis_tvSynopsis)).getText().toString().trim());
    }

    @Test
    public void rateIsSentAndReadBack() throws Exception {
        BookDetail d = open(BookDetail.class, 2, "pdf");
        RatingBar bar = d.findViewById(R.id.book_detail_rating);
        // Book 2 starts with a displayed rating of 2.
        waitFor(() -> d.bookItem.getStatistic() != null && bar.getRating() == 2f);
        d.showRateDialog(bar);
        waitFor(() -> dialog(d, "rate") != null);
        ((RatingBar) dialog(d, "rate").findViewById(R.id.rate_dialog_rating)).setRating(4);
        press(d, "rate", DialogInterface.BUTTON_POSITIVE);
        // The bar is not set to the user's 4. It is re-read from the server, whose new rating for
        // the book is 3.
        waitFor(() -> bar.getRating() == 3f);
    }

    @Test
    public void oneTapOnTheRatingBarOpensOneRateDialog() throws Exception {
        BookDetail d = open(BookDetail.class, 2, "pdf");
        RatingBar bar = d.findViewById(R.id.book_detail_rating);
        waitFor(() -> d.bookItem.getStatistic() != null);
        long t = SystemClock.uptimeMillis();
        // One down, move, up gesture at a single point sends three touch events to the bar.
        // Exactly one "rate" fragment must result, not one per event.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, d.getSupportFragmentManager().getFragments().stream().filter(f -> "rate".equals(f.getTag())).count());
    }

    @Test
    public void shortDeepLinkOpensTheBook() throws Exception {
        // ACTION_VIEW data of the form base URL plus "books/<id>" must open that book directly,
        // without openBookDetail.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getBaseUrl() + "books/2"));
        BookDetail d = Robolectric.buildActivity(BookDetail.class, link).setup().get();
        waitFor(() -> d.bookItem.getStatistic() != null);
        assertEquals(2, d.bookItem.getBook().getId());
    }

    @Test
    public void memberBorrowsThenDownloads() throws Exception {
        BookDetail d = open(BookDetail.class, 2, "pdf");
        // The seed user is a member of library 1, so choosing it borrows at once with no dialog.
        chooseLibrary(d, 1);
        Intent service = downloadStarted();
        assertEquals(2, service.getLongExtra("bookId", 0));
        // The download service gets the book id and an "out" path ending in .zip, and the detail
        // screen sets RESULT_OK.
        assertTrue(service.getStringExtra("out").endsWith(".zip"));
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
    }

    @Test
    public void joinsLibraryConfirmsAndBorrows() throws Exception {
        BookDetail d = open(BookDetail.class, 4, "pdf");
        // Choosing library 2 leads through three dialogs in this order: the join alert, the
        // "signup" code input, then "confirm-borrow". press waits for each one in turn.
        chooseLibrary(d, 2);
        press(d, "alert-dialog", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog(d, "signup") != null);
        ((EditText) dialog(d, "signup").findViewById(R.id.simple_input_text_input)).setText("sma12345");
        press(d, "signup", DialogInterface.BUTTON_POSITIVE);
        press(d, "confirm-borrow", DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, downloadStarted().getLongExtra("bookId", 0));
    }

    @Test
    public void queuesWhenNoCopyIsLeft() throws Exception {
        // Book 3 offers a "confirm-queue" dialog in library 1. After accepting, a new screen for
        // the same book must see hasQueue from the server, which shows the queue entry was stored.
        BookDetail d = open(BookDetail.class, 3, "pdf");
        chooseLibrary(d, 1);
        press(d, "confirm-queue", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog(d, "succeed") != null);
        assertEquals(d.getString(R.string.this_book_has_been_added_in_queue), message(dialog(d, "succeed")));
        BookDetail again = open(BookDetail.class, 3, "pdf");
        waitFor(() -> again.bookItem.getStatistic() != null && again.bookItem.getStatistic().isHasQueue());
    }

    @Test
    public void chosenLibraryAndMembershipSurviveRecreation() throws Exception {
        ActivityController<BookDetail> c = build(3, "pdf");
        chooseLibrary(c.get(), 1);
        // Declining the queue leaves library 1 chosen on the screen.
        press(c.get(), "confirm-queue", DialogInterface.BUTTON_NEGATIVE);
        BookDetail again = c.recreate().get();
        // The recreated instance must keep libraryId. Once reloaded, a get click must go straight
        // to "confirm-queue" without the chooser.
        assertEquals(1, again.libraryId);
        waitFor(() -> again.bookStatus == BookDetail.STATUS_NOT_COLLECTION && again.bookItem.getLibraries() != null);
        again.findViewById(R.id.book_detail_vGetBook).performClick();
        waitFor(() -> dialog(again, "confirm-queue") != null);
    }

    @Test
    public void audioPlaysOnAfterLeavingAndReturning() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is collected, and the last one created is the player under
        // test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        File played = new File(app.getFilesDir(), ".book-8.mp3");
        // Registers 6000 ms of media for the file the downloaded audio is played from, so
        // preparing that data source succeeds in the shadow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(played).toString()), new ShadowMediaPlayer.MediaInfo(6000, 0));
        ActivityController<BookDetail> c = build(8, "mp3");
        BookDetail d = c.get();
        chooseLibrary(d, 1);
        // The download service is run by hand on the started intent, with flags 0 and start id 1.
        Robolectric.buildService(DownloadService.class, downloadStarted()).create().startCommand(0, 1);
        waitFor(() -> shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.PREPARED);
        MediaPlayer player = players.get(players.size() - 1);
        // EMULATE makes calls made in the wrong player state behave as on a device instead of
        // throwing.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        SeekBar seek = d.findViewById(R.id.book_detail_seekBar);
        d.play(null);
        d.forward(null);
        // Pausing the screen must stop playback.
        c.pause();
        assertFalse(player.isPlaying());
        seek.setProgress(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // While the screen is paused, the progress ticker must not run: a bar reset to 0 stays at
        // 0 after 300 ms.
        assertEquals(0, seek.getProgress());
        c.resume();
        d.play(null);
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After resume and play, 300 ms of looper time must bring the bar to at least 5000, so the
        // forward skip outlasted the pause.
        assertTrue(seek.getProgress() >= 5000);
    }

    @Test
    public void unverifiedBorrowShowsServerMessageAndResends() throws Exception {
        // Signs in a seed user whose e-mail is not verified. The screen is opened from
        // LandingPageActivity so that activity can receive the result.
        TestSupport.login("citra@mail.example", "citra123");
        LandingPageActivity home = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        BookDetail d = open(home, BookDetail.class, 2, "pdf");
        chooseLibrary(d, 1);
        waitFor(() -> dialog(d, "verification-dialog") != null);
        // The dialog shows the server's message text unchanged.
        assertEquals("Please verify your e-mail address citra@mail.example before borrowing",
                message(dialog(d, "verification-dialog")));
        // Accepting resends the e-mail and finishes the screen with the server's reply in the
        // "message" extra. The landing page toasts it once the result is delivered.
        press(d, "verification-dialog", DialogInterface.BUTTON_POSITIVE);
        waitFor(d::isFinishing);
        assertEquals("We sent a verification e-mail to citra@mail.example",
                shadowOf(d).getResultIntent().getStringExtra("message"));
        shadowOf(home).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        assertEquals("We sent a verification e-mail to citra@mail.example", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportFromMenu() throws Exception {
        BookDetail d = open(BookDetail.class, 2, "pdf");
        waitFor(() -> d.bookItem.getStatistic() != null);
        // The title view serves as the popup anchor. The menu's report item starts ReportAct.
        d.shareOrRecommend(d.findViewById(R.id.book_detail_tvTitle));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.book_item_menu_report));
        Intent intent = shadowOf(d).getNextStartedActivity();
        ReportAct r = Robolectric.buildActivity(ReportAct.class, intent).setup().get();
        ListView reasons = r.findViewById(R.id.report_lv_reasons);
        waitFor(() -> reasons.getAdapter() != null);
        // Three reasons are seeded, and the second one is picked.
        assertEquals(3, reasons.getAdapter().getCount());
        shadowOf(reasons).performItemClick(1);
        // The success dialog appears after the server answered, so the stored report row exists by
        // then.
        waitFor(() -> r.getSupportFragmentManager().findFragmentByTag("succeed-dialog") != null);
        JSONObject report = new JSONArray(StubServer.rows("reports")).getJSONObject(0);
        // The report is keyed by book id 2 with type "books" and carries the picked reason's text.
        assertEquals(2, report.getLong("key"));
        assertEquals("books", report.getString("type"));
        assertEquals(((Reason) reasons.getAdapter().getItem(1)).getReason(), report.getString("reason"));
    }
}

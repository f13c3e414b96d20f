/*
 * Robolectric tests run the get-a-book path end to end. A book is borrowed or taken free on the
 * server, its detail screen is opened, the get button is pressed, the DownloadService that this
 * starts is run, and the result is then opened or played. The label on the get button marks the
 * stage: the download label before fetching, and the read label once the file is in place.
 * download, open, runDownload, waitForLabel and nextStarted are static helpers that other tests,
 * such as the EPUB reader test, also use.
 */
package mam.reader.ilibrary.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static mam.reader.ilibrary.TestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.radaee.reader.PDFViewAct;

import org.apache.pdfbox.Loader;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.API.API;
import mam.reader.ilibrary.TestSupport;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.VideoDetail;
import mam.reader.ilibrary.pdfreader.PDFAct;
import mam.reader.ilibrary.util.Constant;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * As the seed user: borrows the book from library 1 (or takes it free), opens its detail screen as the library
     * page does, taps the get button and runs the DownloadService that it starts.
     */
    public static <T extends Activity> T download(Class<T> screen, long bookId, String extension, boolean free) throws Exception {
        JSONObject user = TestSupport.login();
        // Posts straight to the borrow or free-download endpoint with the session's access token
        // and library_id 1, so the user holds the book before its detail screen opens.
        HttpURLConnection c = (HttpURLConnection) new URL(((ZalvivioApp) RuntimeEnvironment.getApplication()).getBaseUrl()
                + (free ? API.BOOK_DOWNLOAD_FREE_POST : API.BOOK_BORROW_BOOK_POST)).openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(new JSONObject().put("access_token", user.getString("access_token")).put("book_id", bookId)
                    .put("library_id", 1).toString().getBytes(StandardCharsets.UTF_8));
        }
        // The raw response text must contain a code of 200; it is matched as text and not parsed.
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":200"));
        return runDownload(open(screen, bookId, extension));
    }

    /**
     * Passes the extras the library page would pass, then waits for the download label, which
     * shows the book's state has loaded.
     */
    static <T extends Activity> T open(Class<T> screen, long bookId, String extension) throws Exception {
        T detail = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("bookId", bookId)
                .putExtra("extension", extension).putExtra("fromWhere", BookDetail.FROM_LIBRARY_PAGE)).setup().get();
        waitForLabel(detail, R.string.download);
        return detail;
    }

    /**
     * Presses get by calling getBook with a null view. It then builds DownloadService from the
     * next service intent the app started and delivers one start command to it directly.
     */
    static <T extends Activity> T runDownload(T detail) {
        if (detail instanceof BookDetail) {
            ((BookDetail) detail).getBook(null);
        } else {
            ((VideoDetail) detail).getBook(null);
        }
        Robolectric.buildService(DownloadService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        return detail;
    }

    public static void waitForLabel(Activity detail, int label) throws Exception {
        // Book screens and video screens keep the get button under different ids. Any activity
        // that is not a BookDetail is treated as a video screen.
        TextView tv = detail.findViewById(detail instanceof BookDetail ? R.id.book_detail_tvGetBook : R.id.video_detail_tvGetVideo);
        waitFor(() -> tv.getText().toString().equals(detail.getString(label)));
    }

    public static Intent nextStarted(Activity activity) throws Exception {
        // The one-element array lets the lambda keep the intent it polled, because captured locals
        // must be effectively final. getNextStartedActivity removes each intent it returns, so the
        // polled intent is kept rather than fetched again.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @Test
    public void borrowedPdfIsDownloadedAndOpenedToTheViewerWhichRefusesTheLicence() throws Exception {
        // Book 5 is borrowed, not taken free.
        BookDetail detail = download(BookDetail.class, 5, "pdf", false);
        waitForLabel(detail, R.string.read);
        // The first broadcast reports progress, the second-to-last reports progress 1.0, meaning
        // complete, and the last one updates the book's status.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(ZalvivioApp.ACTION_DOWNLOAD_PROGRESS, broadcasts.get(0).getAction());
        assertEquals(1f, broadcasts.get(broadcasts.size() - 2).getFloatExtra("progress", 0), 0);
        assertEquals(ZalvivioApp.ACTION_UPDATE_BOOK_STATUS, broadcasts.get(broadcasts.size() - 1).getAction());

        // Pressing get on a book that is already downloaded opens the reader instead of
        // downloading again.
        detail.getBook(null);
        Intent open = nextStarted(detail);
        assertEquals(PDFAct.class.getName(), open.getComponent().getClassName());
        // PDFBox opens the file with the password carried in the intent, which shows it is a valid
        // PDF under that password.
        Loader.loadPDF(new File(open.getStringExtra("PDFPath")), open.getStringExtra("PDFPswd")).close();
        PDFAct pdf = Robolectric.buildActivity(PDFAct.class, open).setup().get();
        // PDFAct passes the book on to PDFViewAct; the test only checks that the viewer's
        // licence-refusal toast appears.
        Robolectric.buildActivity(PDFViewAct.class, nextStarted(pdf)).setup();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("PDF viewer licence refused"));
    }

    @Test
    public void downloadThatCannotStartShowsItsMessage() throws Exception {
        // Only opens the screen. The download itself is started after the server has been started
        // again.
        TestSupport.login();
        BookDetail detail = open(BookDetail.class, 1, "pdf");
        TestSupport.startServer(); // the seed again: the copy's file link handed out above is gone
        runDownload(detail);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message must start with the app's download error text and end with the failed
        // fetch's HTTP status; the message is also the assertion's failure text.
        assertTrue(message, message.startsWith(detail.getString(R.string.error_when_download_book)) && message.endsWith("404 Not Found"));
    }

    @Test
    public void damagedBookFileShowsTheErrorAndIsDeleted() throws Exception {
        BookDetail detail = download(BookDetail.class, 2, "pdf", false);
        waitForLabel(detail, R.string.read);
        // The first file in the book directory is the one just downloaded. Overwriting it with
        // three bytes makes it unreadable.
        File book = Constant.bookDirectory(detail).listFiles()[0];
        Files.write(book.toPath(), new byte[]{1, 2, 3});
        // Opening the damaged book must show an error dialog and delete the file.
        detail.getBook(null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(book.exists());
    }

    @Test
    public void mp3BookPlaysInBookDetail() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer that is created, so the last one in the list is the screen's
        // player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        File played = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".book-8.mp3");
        // Gives the file path the download is expected to use a duration of 6000 ms and no
        // preparation delay, so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(played).toString()), new ShadowMediaPlayer.MediaInfo(6000, 0));
        BookDetail detail = download(BookDetail.class, 8, "mp3", false);
        waitFor(() -> shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.PREPARED);
        MediaPlayer player = players.get(players.size() - 1);
        detail.play(null);
        assertTrue(player.isPlaying());
        // Forward skips 5 seconds. From the start, the position reads 5000 once the main looper
        // has run, which is inside the 6000 ms length.
        detail.forward(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, player.getCurrentPosition());
        detail.pause(null);
        assertFalse(player.isPlaying());
        // After a pause the play button is shown again.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.book_detail_ibPlay).getVisibility());
    }

    @Test
    public void mp4PlaysInVideoDetailAndGoesFullScreen() throws Exception {
        VideoDetail detail = download(VideoDetail.class, 9, "mp4", false);
        VideoView video = detail.findViewById(R.id.video_detail_videoView);
        // The video URI is set once the downloaded file is ready, and it points at .book-9.mp4 in
        // the app's files directory.
        waitFor(() -> shadowOf(video).getVideoURIString() != null);
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/files/.book-9.mp4"));
        detail.play(null);
        assertTrue(video.isPlaying());
        // Going full screen must request landscape orientation and hide the footer.
        detail.findViewById(R.id.video_detail_ibFullScreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, detail.getRequestedOrientation());
        assertEquals(View.GONE, detail.findViewById(R.id.video_detail_footer).getVisibility());
    }
}

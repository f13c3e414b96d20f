/*
 * Robolectric tests of the video detail screen for book 9 with extension "mp4", built with
 * BookDetailTest's helpers. They cover details, joining a library then borrowing, keeping the
 * library choice across recreation, one rate dialog per tap, a refused second queue request, and
 * the play-time ticker stopping with the screen. Each test resets the server and then signs in on
 * its own, since one test uses a different seed user.
 */
package mam.reader.ilibrary.bookdetail;

import static mam.reader.ilibrary.TestSupport.waitFor;
import static mam.reader.ilibrary.bookdetail.BookDetailTest.chooseLibrary;
import static mam.reader.ilibrary.bookdetail.BookDetailTest.dialog;
import static mam.reader.ilibrary.bookdetail.BookDetailTest.downloadStarted;
import static mam.reader.ilibrary.bookdetail.BookDetailTest.open;
import static mam.reader.ilibrary.bookdetail.BookDetailTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.TestSupport;
import mam.reader.ilibrary.app.ZalvivioApp;

@RunWith(RobolectricTestRunner.class)
public class VideoDetailTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    /** Like BookDetailTest.open, but hands back the controller, for pausing, recreating and destroying. */
    static ActivityController<VideoDetail> start(long bookId) {
        // The host activity serves only to launch the screen. The controller is returned after
        // setup for pausing, recreating and destroying.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ((ZalvivioApp) host.getApplication()).openBookDetail(host, bookId, "mp4", false, BookDetail.FROM_LIBRARY_PAGE);
        return Robolectric.buildActivity(VideoDetail.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    @Test
    public void showsVideoDetail() throws Exception {
        TestSupport.login();
        VideoDetail v = open(VideoDetail.class, 9, "mp4");
        TextView getVideo = v.findViewById(R.id.video_detail_tvGetVideo);
        // The get button reading "borrow" shows that the status answer has arrived.
        waitFor(() -> getVideo.getText().toString().equals(v.getString(R.string.borrow)));
        assertEquals("Mengenal Hutan Tropis", ((TextView) v.findViewById(R.id.video_detail_tvTitle)).getText().toString());
        assertEquals("Siti Aminah", ((TextView) v.findViewById(R.id.video_detail_tvAuthor)).getText().toString());
    }

    @Test
    public void joinsLibraryThenBorrows() throws Exception {
        // Choosing library 1 leads this user to the join alert and the "signup" input.
        TestSupport.login("dewi@mail.example", "dewi1234");
        VideoDetail v = open(VideoDetail.class, 9, "mp4");
        waitFor(() -> v.bookStatus == BookDetail.STATUS_NOT_COLLECTION && v.bookItem.getStatistic() != null);
        // The video screen's own get button id is passed to the shared chooser helper.
        chooseLibrary(v, R.id.video_detail_vGetVideo, 1);
        press(v, "alert-dialog", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog(v, "signup") != null);
        ((EditText) dialog(v, "signup").findViewById(R.id.simple_input_text_input)).setText("kota2024");
        // Unlike the book flow, there is no "confirm-borrow" step: the download starts right after
        // signup.
        press(v, "signup", DialogInterface.BUTTON_POSITIVE);
        assertEquals(9, downloadStarted().getLongExtra("bookId", 0));
    }

    @Test
    public void libraryChoiceSurvivesRecreation() throws Exception {
        TestSupport.login();
        ActivityController<VideoDetail> c = start(9);
        VideoDetail v = c.get();
        waitFor(() -> v.bookStatus == BookDetail.STATUS_NOT_COLLECTION && v.bookItem.getStatistic() != null);
        chooseLibrary(v, R.id.video_detail_vGetVideo, 1);
        assertEquals(9, downloadStarted().getLongExtra("bookId", 0));
        // After recreate, libraryId, isEpustakaBook and isMember must carry over to the new
        // instance.
        c.recreate();
        assertEquals(1, c.get().libraryId);
        assertTrue(c.get().isEpustakaBook && c.get().isMember);
    }

    @Test
    public void oneTapOnTheRatingOpensOneDialog() throws Exception {
        TestSupport.login();
        VideoDetail v = open(VideoDetail.class, 9, "mp4");
        waitFor(() -> v.bookItem.getStatistic() != null);
        RatingBar bar = v.findViewById(R.id.video_detail_rating);
        long now = SystemClock.uptimeMillis();
        // One touch sequence on the rating must add only one "rate" fragment.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, v.getSupportFragmentManager().getFragments().stream().filter(f -> "rate".equals(f.getTag())).count());
    }

    @Test
    public void refusedQueueShowsServerMessage() throws Exception {
        TestSupport.login();
        VideoDetail v = open(VideoDetail.class, 9, "mp4");
        waitFor(() -> v.bookItem.getStatistic() != null);
        // goQueue is called directly, and the first call succeeds with the "succeed" dialog.
        v.goQueue(9);
        waitFor(() -> dialog(v, "succeed") != null);
        VideoDetail again = open(VideoDetail.class, 9, "mp4");
        // A new screen for the same video confirms the queue entry on the server.
        waitFor(() -> again.bookItem.getStatistic() != null && again.bookItem.getStatistic().isHasQueue());
        // onCreate asks for the detail twice; the second answer replaces the statistic.
        Thread.sleep(500);
        // After the sleep the looper is idled, so both detail answers are applied before the queue
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        String queues = again.tvTotalQueues.getText().toString();
        // A second queue request is refused. The server's message is toasted, the queue count and
        // RESULT_CANCELED stay unchanged, and no success dialog opens.
        again.goQueue(9);
        waitFor(() -> "You are already in the queue for this book".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(queues, again.tvTotalQueues.getText().toString());
        assertNull(dialog(again, "succeed"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void tickerStopsWithTheScreen() throws Exception {
        TestSupport.login();
        ActivityController<VideoDetail> c = start(9);
        VideoDetail v = c.get();
        // Playing starts the ticker that writes tvTimePlay.
        v.play(v.findViewById(R.id.video_detail_ibPlay));
        c.pause().stop().destroy();
        // After destroy the text is overwritten with "-". Any ticker callback still posted would
        // replace it within the 500 ms idled below.
        v.tvTimePlay.setText("-");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("-", v.tvTimePlay.getText().toString());
    }
}

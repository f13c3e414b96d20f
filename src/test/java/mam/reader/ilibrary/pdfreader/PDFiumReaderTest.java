/*
 * Robolectric tests of PDFiumReader. Each test opens the reader from an Intent holding book id 7,
 * a new PDF from TestPdf protected with "secret", and that password. It then turns pages with a
 * synthetic left swipe on the page image or by picking a contents entry. Finally it reads the page
 * that DBLastRead holds for book 7. The expected numbers count pages from 0: one swipe from the
 * start gives 1, and contents row 2 (Chapter 3) gives 2.
 */
package mam.reader.ilibrary.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.db.DBLastRead;

@RunWith(RobolectricTestRunner.class)
public class PDFiumReaderTest {

    /**
     * setup() takes the activity through create, start and resume, so its views can be found as
     * soon as this returns. The "secret" extra matches the user password that both tests pass to
     * TestPdf.make.
     */
    private ActivityController<PDFiumReader> open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFiumReader.class)
                .putExtra("bookId", 7L).putExtra("PDFPath", path).putExtra("PDFPswd", "secret").putExtra("PDFTitle", "Book");
        return Robolectric.buildActivity(PDFiumReader.class, intent).setup();
    }

    /**
     * Reads the first last-read record for book 7, the id put in every Intent. If nothing has been
     * saved for that book yet, this fails.
     */
    private int lastRead() {
        return new DBLastRead(RuntimeEnvironment.getApplication()).getLastReadPdf(7).get(0).getPage();
    }

    /**
     * Swipes from x 380 through 200 to 20, all at y 100, within 20 ms. That is 360 px leftward,
     * fast enough to count as a fling rather than a tap.
     */
    private static void flingLeft(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 380, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, 100, 0));
    }

    @Test
    public void flingTurnsThePageAndTheLastPageReadIsRestored() throws Exception {
        String path = TestPdf.make("secret", null);
        PDFiumReader reader = open(path).get();
        flingLeft(reader.findViewById(R.id.imageView));
        reader.findViewById(R.id.btnBack).performClick();
        assertEquals(1, lastRead());

        // The reopened reader should restore the saved page 1, so one more swipe reaches 2. This
        // time the page is read back after destroy() rather than after the back button.
        ActivityController<PDFiumReader> again = open(path);
        flingLeft(again.get().findViewById(R.id.imageView));
        again.destroy();
        assertEquals(2, lastRead());
    }

    @Test
    public void contentsEntryTakesTheReaderToItsPage() throws Exception {
        PDFiumReader reader = open(TestPdf.make("secret", null)).get();
        reader.findViewById(R.id.ibToc).performClick();
        // The contents button starts PDFTocBmActivity for a result. Its Intent is taken here both
        // to build that activity and later to match the result back to the request.
        Intent toc = shadowOf(reader).getNextStartedActivityForResult().intent;

        PDFTocBmActivity contents = Robolectric.buildActivity(PDFTocBmActivity.class, toc).setup().get();
        ListView list = contents.findViewById(R.id.toc_fragment_lv);
        // One row per outline entry that TestPdf writes.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(contents).getResultCode());

        // Robolectric does not pass results between activities by itself, so the contents
        // activity's result Intent is handed to the reader here.
        shadowOf(reader).receiveResult(toc, Activity.RESULT_OK, shadowOf(contents).getResultIntent());
        reader.findViewById(R.id.btnBack).performClick();
        assertEquals(2, lastRead());
    }
}

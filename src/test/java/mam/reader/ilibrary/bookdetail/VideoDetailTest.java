package mam.reader.ilibrary.bookdetail;

import static mam.reader.ilibrary.TestSupport.waitFor;
import static mam.reader.ilibrary.bookdetail.BookDetailTest.chooseLibrary;
import static mam.reader.ilibrary.bookdetail.BookDetailTest.dialog;
import static mam.reader.ilibrary.bookdetail.BookDetailTest.downloadStarted;
import static mam.reader.ilibrary.bookdetail.BookDetailTest.open;
import static mam.reader.ilibrary.bookdetail.BookDetailTest.press;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class VideoDetailTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @Test
    public void showsVideoDetail() throws Exception {
        TestSupport.login();
        VideoDetail v = open(VideoDetail.class, 9, "mp4");
        TextView getVideo = v.findViewById(R.id.video_detail_tvGetVideo);
        waitFor(() -> getVideo.getText().toString().equals(v.getString(R.string.borrow)));
        assertEquals("Mengenal Hutan Tropis", ((TextView) v.findViewById(R.id.video_detail_tvTitle)).getText().toString());
        assertEquals("Siti Aminah", ((TextView) v.findViewById(R.id.video_detail_tvAuthor)).getText().toString());
    }

    @Test
    public void joinsLibraryThenBorrows() throws Exception {
        TestSupport.login("dewi@mail.example", "dewi1234");
        VideoDetail v = open(VideoDetail.class, 9, "mp4");
        waitFor(() -> v.bookStatus == BookDetail.STATUS_NOT_COLLECTION && v.bookItem.getStatistic() != null);
        chooseLibrary(v, R.id.video_detail_vGetVideo, 1);
        press(v, "alert-dialog", DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog(v, "signup") != null);
        ((EditText) dialog(v, "signup").findViewById(R.id.simple_input_text_input)).setText("kota2024");
        press(v, "signup", DialogInterface.BUTTON_POSITIVE);
        assertEquals(9, downloadStarted().getLongExtra("bookId", 0));
    }
}

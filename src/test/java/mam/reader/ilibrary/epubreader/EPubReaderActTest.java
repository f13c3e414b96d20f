/*
 * A Robolectric test downloads three EPUB books through the DownloadServiceTest helpers and opens
 * each one in EPubReaderAct. For each book it checks that the first chapter loads and that the
 * table of contents jumps to chapter 2. TestSupport.startServer runs before each book, so every
 * download starts from the same server setup.
 */
package mam.reader.ilibrary.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.TestSupport;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.download.DownloadServiceTest;

@RunWith(RobolectricTestRunner.class)
public class EPubReaderActTest {

    /** The server's EPUB books: security version 0 (free), 1 and 4 (borrowed). */
    @Test
    public void encryptedEpubOpensAtItsFirstChapterForEachSecurityVersion() throws Exception {
        // Book 12 is taken free and books 6 and 7 are borrowed, which is why the free flag is
        // bookId == 12.
        for (long bookId : new long[]{12, 6, 7}) {
            TestSupport.startServer();
            BookDetail detail = DownloadServiceTest.download(BookDetail.class, bookId, "epub", bookId == 12);
            DownloadServiceTest.waitForLabel(detail, R.string.read);
            detail.getBook(null);
            Intent open = DownloadServiceTest.nextStarted(detail);
            assertEquals(EPubReaderAct.class.getName(), open.getComponent().getClassName());

            EPubReaderAct reader = Robolectric.buildActivity(EPubReaderAct.class, open).setup().get();
            WebView page = reader.findViewById(R.id.epub_reader_webView);
            // The loaded URL is the assertion's message, so a failure shows which page opened.
            assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("/OEBPS/c1.xhtml"));
            reader.findViewById(R.id.toolbar_ibListTOC).performClick();
            // The table-of-contents button opens an AlertDialog that lists chapter titles; entry 1
            // is the second chapter.
            ListView contents = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals("Bab 2", contents.getAdapter().getItem(1));
            shadowOf(contents).performItemClick(1);
            assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/OEBPS/c2.xhtml"));
        }
    }
}

/*
 * Robolectric tests of the reader screen's side panel. Each test opens the reader on the document
 * from TestPdf.make, which can carry one highlight, and opens the panel from the toolbar. It then
 * checks the contents, bookmarks and highlights lists. Each click is followed by idling the main
 * looper, so posted UI work is done before anything is asserted.
 */
package com.zalvivio.bookreader.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.radaee.preference.PreferenceManager;
import com.zalvivio.bookreader.app.MocoBookModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.pdfreader.TestPdf;

@RunWith(RobolectricTestRunner.class)
public class BookReaderActivityTest {

    /**
     * The id "7" is set both globally and in the MocoBookModel, and the last-page preference
     * checked later is keyed "7__last_page". A null highlight gives a document without highlights.
     * The panel is opened and the looper idled before the activity is returned.
     */
    private BookReaderActivity open(String highlight) throws Exception {
        ZalvivioApp.TEMP_BOOK_ID = "7";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReaderActivity.class)
                .putExtra("moco_book_model", new MocoBookModel("7", "", TestPdf.make(null, highlight), "", "hash", true));
        BookReaderActivity reader = Robolectric.buildActivity(BookReaderActivity.class, intent).setup().get();
        reader.findViewById(com.folioreader.R.id.toolbar_ibListTOC).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    /**
     * Clicks the tab with the given resource id and idles the looper so that tab's list is bound.
     * It then returns the RecyclerView with the list id.
     */
    private static RecyclerView list(BookReaderActivity reader, int tab, int list) {
        reader.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return reader.findViewById(list);
    }

    @Test
    public void chosenContentsEntryMovesTheReaderThere() throws Exception {
        BookReaderActivity reader = open(null);
        RecyclerView toc = reader.findViewById(R.id.trvToc);
        // The contents list holds 3 entries. The third (position 2) is tapped, and the checks
        // below expect page 3: the toolbar shows "3/" and 3 is stored as the last page.
        assertEquals(3, toc.getAdapter().getItemCount());
        toc.findViewHolderForAdapterPosition(2).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("3/", ((TextView) reader.findViewById(com.folioreader.R.id.toolbar_etCurrentPage)).getText().toString());
        // Jumping to an entry must also hide the panel.
        assertEquals(View.GONE, reader.findViewById(R.id.book_reader_panel).getVisibility());
        assertEquals(3, PreferenceManager.Companion.getInstance().getInt("7__last_page", 0));
    }

    @Test
    public void bookmarksAndHighlightsListTheirEntries() throws Exception {
        BookReaderActivity reader = open("A highlighted line");
        // Bookmarking the current page before opening the bookmarks tab is what puts exactly one
        // entry in that list.
        reader.findViewById(com.folioreader.R.id.toolbar_ibBookMark).performClick();
        assertEquals(1, list(reader, R.id.book_reader_tabBookmarks, R.id.trvBookmarks).getAdapter().getItemCount());
        RecyclerView highlights = list(reader, R.id.book_reader_tabHighlights, R.id.trvHighlight);
        assertEquals("A highlighted line", ((TextView) highlights.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.toc_adapter_title)).getText().toString());
    }

    @Test
    public void emptyBookmarksAndHighlightsShowNoData() throws Exception {
        // With no highlight and no bookmark, both tabs are empty. The same lavNoData view must be
        // visible after each tab switch.
        BookReaderActivity reader = open(null);
        list(reader, R.id.book_reader_tabBookmarks, R.id.trvBookmarks);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.lavNoData).getVisibility());
        list(reader, R.id.book_reader_tabHighlights, R.id.trvHighlight);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.lavNoData).getVisibility());
    }
}

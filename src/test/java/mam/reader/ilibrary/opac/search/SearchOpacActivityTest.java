/*
 * Tests catalogue search under Robolectric as a library member. Pressing Enter or tapping the
 * search icon runs the typed query, and the results fill a ListView, with an empty result swapping
 * in an empty view. Paging asks for one further page at a time, sized by perPage, and a field
 * filter narrows the query. search waits for both the expected count and the progress bar to hide,
 * because the count alone can already match before the request finishes.
 */
package mam.reader.ilibrary.opac.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.TestSupport;
import mam.reader.ilibrary.model.opac.Opac;
import mam.reader.ilibrary.opac.detailopac.DetailOpac;

@RunWith(RobolectricTestRunner.class)
public class SearchOpacActivityTest {

    /**
     * Built afresh in setUp for each test, together with its result list.
     */
    SearchOpacActivity a;
    ListView results;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.login("budi@mail.example", "budi1234");
        a = Robolectric.buildActivity(SearchOpacActivity.class).setup().get();
        results = a.findViewById(R.id.search_opac_activity_lvListView);
    }

    void search(String query, int expected) throws InterruptedException {
        EditText et = a.findViewById(R.id.search_opac_activity_etSearch);
        et.setText(query);
        // Only an Enter key-down is sent, and that alone runs the search.
        et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        TestSupport.waitFor(() -> results.getCount() == expected && a.progressBar.getVisibility() == View.GONE);
    }

    String title(int position) {
        return ((Opac) results.getAdapter().getItem(position)).getTitle();
    }

    @Test
    public void searchListsResultsAndAnEmptyOneShowsTheEmptyViewUntilTheNext() throws Exception {
        search("rahmat", 2);
        assertEquals("Balikpapan Tempo Dulu", title(0));

        // An empty result hides the list container and shows the empty view, and the next
        // non-empty search reverses both.
        search("tidak ada", 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_opac_activity_vEmpty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.search_opac_activity_vListview).getVisibility());

        search("kutai", 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.search_opac_activity_vListview).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.search_opac_activity_vEmpty).getVisibility());

        // Clicking a result opens DetailOpac for that item's id, 6, with FROM_SEARCH_OPAC as its
        // origin.
        results.performItemClick(null, 0, 0);
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailOpac.class.getName(), detail.getComponent().getClassName());
        assertEquals(6, detail.getIntExtra("id", 0));
        assertEquals(DetailOpac.FROM_SEARCH_OPAC, detail.getIntExtra(DetailOpac.BUNDLE_PARAM_FROM_WHERE, 0));
    }

    @Test
    public void theSearchIconSearchesTheTypedText() throws Exception {
        ((EditText) a.findViewById(R.id.search_opac_activity_etSearch)).setText("kutai");
        a.findViewById(R.id.search_opac_activity_ivSearch).performClick();
        TestSupport.waitFor(() -> results.getCount() == 1 && a.progressBar.getVisibility() == View.GONE);
        assertEquals("Sejarah Kesultanan Kutai", title(0));
        // Once a search has returned results, the filter icon is enabled.
        assertTrue(a.findViewById(R.id.search_opac_activity_ivFilter).isEnabled());
    }

    @Test
    public void aNextPageIsAskedForOnceAndNotAfterTheLast() throws Exception {
        // One result per page splits the two matches over pages 1 and 2, with page 3 empty.
        a.perPage = 1;
        search("rahmat", 1);
        View footer = a.findViewById(R.id.search_opac_activity_tvLoadMore);
        // A second call while page 2 is still loading must not ask again. A single request leaves
        // exactly two rows, and the footer, shown during the load, hides afterwards.
        a.searchNextPage();
        a.searchNextPage(); // the last row bound again while page 2 loads
        assertEquals(View.VISIBLE, footer.getVisibility());
        TestSupport.waitFor(() -> !a.isLoading);
        assertEquals(2, results.getCount());
        assertEquals("Sejarah Kesultanan Kutai", title(1));
        assertEquals(View.GONE, footer.getVisibility());

        // An empty page 3 marks the end, so the next call does nothing and currentPage stays 3.
        a.searchNextPage(); // page 3 comes back empty
        TestSupport.waitFor(() -> !a.isLoading);
        a.searchNextPage();
        assertEquals(3, a.currentPage);
        assertEquals(2, results.getCount());
    }

    @Test
    public void aFieldFilterNarrowsTheResults() throws Exception {
        search("sejarah", 2);
        // The filter dialog is found by its tag, and its field list loads five fields. Choosing
        // the first sets the field label to "judul", and confirming reruns the search, leaving one
        // of the two matches.
        a.findViewById(R.id.search_opac_activity_ivFilter).performClick();
        TestSupport.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("filter-dialog") != null);
        Dialog filter = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("filter-dialog")).getDialog();
        ListView fields = filter.findViewById(R.id.filter_dialog_lvField);
        TestSupport.waitFor(() -> fields.getCount() == 5);

        filter.findViewById(R.id.filter_dialog_tvField).performClick();
        fields.performItemClick(null, 0, 0);
        assertEquals("judul", ((TextView) filter.findViewById(R.id.filter_dialog_tvField)).getText().toString());
        filter.findViewById(R.id.filter_dialog_tvConfirm).performClick();
        TestSupport.waitFor(() -> results.getCount() == 1);
        assertEquals("Sejarah Kesultanan Kutai", title(0));
    }
}

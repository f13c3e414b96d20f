/*
 * Robolectric test that opens the review list for book 1 with no login step. It checks the
 * reviews' order and content and the count in the title bar.
 */
package mam.reader.ilibrary.bookdetail;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.TestSupport;
import mam.reader.ilibrary.model.review.Review;

@RunWith(RobolectricTestRunner.class)
public class ReviewActivityTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    @Test
    public void listsTheReviewsOfTheBook() throws Exception {
        // The book id goes in a Bundle under "bookid", and that Bundle goes in the "data" extra.
        Bundle data = new Bundle();
        data.putLong("bookid", 1);
        ReviewActivity activity = Robolectric.buildActivity(ReviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReviewActivity.class).putExtra("data", data)).setup().get();
        // The adapter is taken before loading ends and then polled, so the fragment must keep the
        // same adapter object while it fills it.
        ListAdapter adapter = ((ReviewFragment) activity.getSupportFragmentManager().getFragments().get(0)).getListAdapter();

        TestSupport.waitFor(() -> adapter.getCount() == 2);
        // Item 0 is expected to be the newest of the two seeded reviews.
        Review newest = (Review) adapter.getItem(0);
        assertEquals("Dewi Anggraini", newest.getUser().getName());
        assertEquals("Foto-foto lamanya menarik.", newest.getReview());
        // The title shows the review count in parentheses.
        assertEquals("Reviews (2)", ((TextView) activity.findViewById(R.id.people_top_bar_tvTitle)).getText().toString());
    }
}

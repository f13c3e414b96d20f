/*
 * Robolectric tests start the app from its launcher intent and drive the home screen's book and
 * e-library grids against a stub server with an enlarged seed. setUp adds 20 books and 20
 * e-libraries to the seed file so that each grid has a second page to load. Helpers reach the
 * grids inside their pull-to-refresh wrappers, count and title the items, send touch gestures and
 * pick entries from list dialogs. The tests cover paging, pull to refresh, category filters from a
 * dialog and from the category screen, a category chosen while the first page is still loading,
 * and opening a book, a video or an e-library.
 */
package mam.reader.ilibrary.landingpage;

import static mam.reader.ilibrary.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.staggered.pulltoreffresh.widget.StaggeredGridView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.TestSupport;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.bookdetail.BookDetail;
import mam.reader.ilibrary.bookdetail.VideoDetail;
import mam.reader.ilibrary.epustaka.EpustakaActivity;
import mam.reader.ilibrary.library.BookFragment;
import mam.reader.ilibrary.library.CategoryActivity;
import mam.reader.ilibrary.model.book.BookItem;
import mam.reader.ilibrary.model.elibrary.ELibrary;

@RunWith(RobolectricTestRunner.class)
public class LandingPageActivityTest {

    /** The seed plus 20 books (category 1) and 20 e-libraries (category 6): 33 books, 24 e-libraries. */
    @Before
    public void setUp() throws Exception {
        // The seed path is relative, so it resolves against the working directory, which must be
        // the project root.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        JSONArray books = seed.getJSONArray("books"), libraries = seed.getJSONArray("libraries");
        for (int i = 1; i <= 20; i++) {
            // Each new entry copies book 10 or library 3 by round-tripping it through text, so the
            // puts change only the copy. The new ids run from 101 to 120.
            books.put(new JSONObject(books.getJSONObject(10).toString()).put("id", 100 + i).put("title", "Buku " + i).put("category", 1));
            libraries.put(new JSONObject(libraries.getJSONObject(3).toString()).put("id", 100 + i).put("name", "Pustaka " + i).put("category", 6));
        }
        // The file goes under target, which is created if it does not exist.
        Path file = Files.createDirectories(Paths.get("target")).resolve("home-seed.json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        // The property is set before TestSupport.startServer runs and is cleared in tearDown.
        System.setProperty("stub.seed", file.toString());
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Removes the property so that it does not carry over into later tests.
        System.clearProperty("stub.seed");
    }

    static LandingPageActivity startHome() throws Exception {
        // Resolves the launch activity from the package manager instead of naming it, so the cast
        // below fails if LandingPageActivity is not the launch screen.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity home = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        return (LandingPageActivity) home;
    }

    static StaggeredGridView grid(Activity a, int id) {
        // The id belongs to the pull-to-refresh wrapper; the inner StaggeredGridView holds the
        // adapter.
        return ((PullToRefreshStaggeredGridView) a.findViewById(id)).getRefreshableView();
    }

    static int count(StaggeredGridView grid) {
        return grid.getAdapter().getCount();
    }

    static String title(StaggeredGridView grid, int position) {
        // The cast means this only works on grids whose items are BookItem.
        return ((BookItem) grid.getAdapter().getItem(position)).getBook().getTitle();
    }

    static void touch(View v, float x, float fromY, float toY) {
        // A down, a move and an up, 50 ms apart, all at the same x. This is a vertical drag from
        // fromY to toY, or a tap when the two are equal.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /** Taps a row, binding and scrolling to it first. */
    static void tapRow(StaggeredGridView grid, int position) {
        // Scrolls down one grid height at a time until there are more child views than position.
        // The grid must reach that many children, or this loop never ends.
        while (grid.getChildCount() <= position) {
            grid.scrollBy(0, grid.getHeight());
        }
        View row = grid.getChildAt(position);
        grid.scrollTo(0, row.getTop());
        // The touch point is the row's top minus the scroll offset, plus 5 pixels so it lands
        // inside the row. For example, a row top of 300 scrolled to 300 gives y = 5.
        float y = row.getTop() - grid.getScrollY() + 5;
        touch(grid, (row.getLeft() + row.getRight()) / 2f, y, y);
    }

    /** Clicks a button until the list dialog it opens is there (its data may still be loading), then picks an entry. */
    static void chooseFromDialog(View button, int position) throws Exception {
        // Every retry clicks again and drains the main looper, and the loop ends once a dialog is
        // showing.
        waitFor(() -> {
            button.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks an entry by list position without a view. In these dialogs position 0 is the All
        // entry.
        dialog.getListView().performItemClick(null, position, 0);
    }

    @Test
    public void startsToFirstPageOfBooksThenNextPageAndPullToRefresh() throws Exception {
        LandingPageActivity home = startHome();
        assertTrue(home.getApplication() instanceof ZalvivioApp);
        StaggeredGridView books = grid(home, R.id.books_fragment_gridBooks);
        // The first page holds 20 of the 33 books.
        waitFor(() -> count(books) == 20);
        assertEquals("Sejarah Kota Balikpapan", title(books, 0));

        // Scrolling far past the end loads the next page, which appends the remaining 13 books.
        books.scrollTo(0, Integer.MAX_VALUE / 2);
        waitFor(() -> count(books) == 33);
        assertEquals("Buku 20", title(books, 32));
        // A further scroll at the end must not start a load, because all 33 books are already
        // shown.
        books.scrollTo(0, Integer.MAX_VALUE / 2);
        assertFalse("no page after the last", home.bookFragment.isLoading);

        books.scrollTo(0, 0);
        // A drag from y 10 to y 400 at the top pulls to refresh, which reloads only the first page
        // of 20.
        touch(home.findViewById(R.id.books_fragment_gridBooks), 50, 10, 400);
        waitFor(() -> count(books) == 20 && !home.bookFragment.isLoading);

        // Reaching the bottom of the scrolled content asks for the next page with the same request
        // data: it is appended to the first.
        long t = SystemClock.uptimeMillis();
        home.bookFragment.onTouch(new ScrollView(home), MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> count(books) == 33);
        // The order is kept: the first and last titles match the earlier paged load.
        assertEquals("Sejarah Kota Balikpapan", title(books, 0));
        assertEquals("Buku 20", title(books, 32));
    }

    @Test
    public void booksByCategoryFromDialogAndFromCategoryActivity() throws Exception {
        LandingPageActivity home = startHome();
        StaggeredGridView books = grid(home, R.id.books_fragment_gridBooks);
        waitFor(() -> count(books) == 20);

        // All, Sejarah Indonesia, Sains, Sastra
        chooseFromDialog(home.findViewById(R.id.book_fragment_ibShowWhat), 2);
        // The Sains category holds 4 books, and the label switches to the chosen category.
        waitFor(() -> count(grid(home, R.id.books_fragment_gridBooks)) == 4);
        assertEquals("Dasar-Dasar Fisika", title(grid(home, R.id.books_fragment_gridBooks), 0));
        assertEquals("Sains", ((TextView) home.findViewById(R.id.book_fragment_tvShowWhat)).getText().toString());

        home.findViewById(R.id.landing_page_btnCategory).performClick();
        ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CategoryActivity.class.getName(), open.intent.getComponent().getClassName());
        // The category screen is started for a result with BookFragment's request code.
        assertEquals(BookFragment.REQUEST_CHOOSE_CATEGORY, open.requestCode);
        CategoryActivity categories = Robolectric.buildActivity(CategoryActivity.class, open.intent).setup().get();
        android.widget.ListView list = categories.findViewById(R.id.category_list);
        waitFor(() -> list.getAdapter().getCount() == 4);
        // All Categories, Sejarah, Sains, Sastra: book categories only
        list.performItemClick(null, 3, 0);
        assertTrue(categories.isFinishing());
        // The category screen's result code and intent are handed to home, as they would be when
        // the user returns.
        shadowOf(home).receiveResult(open.intent, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
        // The Sastra category holds 5 books.
        waitFor(() -> count(grid(home, R.id.books_fragment_gridBooks)) == 5);
        assertEquals("Hikayat Nusantara", title(grid(home, R.id.books_fragment_gridBooks), 0));
        assertEquals("Sastra", ((TextView) home.findViewById(R.id.book_fragment_tvShowWhat)).getText().toString());
    }

    @Test
    public void tappedBookOpensItsDetailOrVideoDetail() throws Exception {
        TestSupport.login();
        LandingPageActivity home = startHome();
        StaggeredGridView books = grid(home, R.id.books_fragment_gridBooks);
        waitFor(() -> count(books) == 20);

        // Row 8 is book 9, an mp4, so VideoDetail is started with that extension, the library-page
        // origin and the open-book request code.
        tapRow(books, 8);
        ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(VideoDetail.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(9L, open.intent.getLongExtra("bookId", 0));
        assertEquals("mp4", open.intent.getStringExtra("extension"));
        assertEquals(BookDetail.FROM_LIBRARY_PAGE, open.intent.getIntExtra(BookDetail.BUNDLE_PARAM_FROM_WHERE, 0));
        assertEquals(LandingPageActivity.REQUEST_OPEN_BOOK, open.requestCode);

        // Row 0 is book 1, which opens BookDetail.
        tapRow(books, 0);
        open = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(BookDetail.class.getName(), open.intent.getComponent().getClassName());
        assertEquals(1L, open.intent.getLongExtra("bookId", 0));
    }

    @Test
    public void eLibraryCategoryChosenWhileFirstPageLoadsShowsThatCategoryAlone() throws Exception {
        LandingPageActivity home = startHome();
        View choose = home.findViewById(R.id.epustaka_fragment_ibShowWhat);
        // Retries the e-library category button until its dialog is showing.
        waitFor(() -> {
            choose.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        // The tab asks for the first page of all e-libraries; Sekolah is chosen before it answers.
        ((ViewPager) home.findViewById(R.id.landing_page_pager)).setCurrentItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);

        StaggeredGridView libraries = grid(home, R.id.epustaka_fragment_gridEpustaka);
        // After the grid fills and no load is in flight, the test sleeps and drains the looper so
        // that any late answer for all e-libraries lands before the checks.
        waitFor(() -> count(libraries) > 0 && !home.epustakaFragment.isLoading);
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Only the Sekolah library may remain, and totalResult must agree, so the all-libraries
        // page must not have replaced the filtered list.
        assertEquals(1, count(libraries));
        assertEquals(1, home.epustakaFragment.totalResult);
    }

    @Test
    public void eLibrariesPageByCategoryAndOpenOne() throws Exception {
        LandingPageActivity home = startHome();
        ((ViewPager) home.findViewById(R.id.landing_page_pager)).setCurrentItem(1);
        StaggeredGridView libraries = grid(home, R.id.epustaka_fragment_gridEpustaka);
        // The first page holds 20 of the 24 e-libraries. Scrolling to the end loads the other 4,
        // and a further scroll loads nothing.
        waitFor(() -> count(libraries) == 20);
        libraries.scrollTo(0, Integer.MAX_VALUE / 2);
        waitFor(() -> count(libraries) == 24);
        libraries.scrollTo(0, Integer.MAX_VALUE / 2);
        assertFalse("no page after the last", home.epustakaFragment.isLoading);

        // All, Umum, Sekolah
        chooseFromDialog(home.findViewById(R.id.epustaka_fragment_ibShowWhat), 2);
        // The Sekolah category has a single e-library.
        waitFor(() -> count(grid(home, R.id.epustaka_fragment_gridEpustaka)) == 1);

        tapRow(grid(home, R.id.epustaka_fragment_gridEpustaka), 0);
        ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(EpustakaActivity.class.getName(), open.intent.getComponent().getClassName());
        // The chosen e-library reaches EpustakaActivity as a Parcelable extra named elibrary.
        ELibrary elibrary = open.intent.getParcelableExtra("elibrary");
        assertEquals("Perpustakaan SMA Negeri 1", elibrary.getLibrary().getName());

        EpustakaActivity page = Robolectric.buildActivity(EpustakaActivity.class, open.intent).setup().get();
        assertEquals("Perpustakaan SMA Negeri 1", ((TextView) page.findViewById(R.id.epustaka_tvName)).getText().toString());
        // Only the " books" suffix of the count text is checked, not the number.
        assertTrue(((TextView) page.findViewById(R.id.epustaka_tvBooks)).getText().toString().endsWith(" books"));
    }
}

/*
 * Covers the physical library screen under Robolectric against the test server. It tests the
 * catalogue grid with category filtering, the GoBook mode, and the room list with refresh and a
 * venue's contact choices. It also tests the loan shelf with renewal and late penalties, and the
 * sign-up offer for a user who is not a library member. Helpers build the activity, check which
 * activity it started next and read row text, while listDialog waits for a list dialog that
 * appears only after a main-looper turn. Most checks wait on adapter counts because the data
 * arrives over HTTP.
 */
package mam.reader.ilibrary.opac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import android.staggered.pulltoreffresh.widget.StaggeredGridView;
import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.TestSupport;
import mam.reader.ilibrary.opac.detailopac.DetailOpac;
import mam.reader.ilibrary.opac.detailopac.SignUpMemberOpac;

@RunWith(RobolectricTestRunner.class)
public class PhysicalLibraryMainTest {

    @Before
    public void setUp() {
        TestSupport.startServer();
    }

    /**
     * Builds the activity through its full lifecycle with the given intent. An empty intent opens
     * the default catalogue view.
     */
    static PhysicalLibraryMain open(Intent intent) {
        return Robolectric.buildActivity(PhysicalLibraryMain.class, intent).setup().get();
    }

    /**
     * Takes the next started intent, asserts its target class and returns it so the caller can
     * check extras or launch it.
     */
    static Intent next(android.app.Activity a, Class<?> expected) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The list dialog just opened (ListDialogFragment shows it on the next main-looper turn). */
    static AlertDialog listDialog() throws InterruptedException {
        // The list view check ensures the dialog returned is one that clickOnItem can act on.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void catalogueListsItemsFiltersByCategoryAndOpensOne() throws Exception {
        // Logged in as a library member, the grid loads six items and the category list five.
        TestSupport.login("budi@mail.example", "budi1234");
        PhysicalLibraryMain a = open(new Intent());
        CollectionFragment f = a.collectionFragment;
        TestSupport.waitFor(() -> f.gridAdapter.getCount() == 6 && f.cAdapter.getCount() == 5);

        f.layout.findViewById(R.id.collection_fragment_tvShowCategories).performClick();
        AlertDialog categories = listDialog();
        // Category index 4 narrows the grid to two items, and the label takes that category's
        // name.
        shadowOf(categories).clickOnItem(4);
        TestSupport.waitFor(() -> f.gridAdapter.getCount() == 2);
        assertEquals("Sejarah", ((TextView) f.layout.findViewById(R.id.collection_fragment_tvShowCategories)).getText().toString());
        assertEquals("Sejarah Kesultanan Kutai", f.gridAdapter.getItem(1).getTitle());
        // Choosing the same category again keeps its rows.
        f.layout.findViewById(R.id.collection_fragment_tvShowCategories).performClick();
        // A new dialog has to appear before clicking, or the click would land on the earlier one.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != categories);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        // Waiting on isLoading and only then checking the count shows the reload kept the two rows
        // instead of clearing them.
        TestSupport.waitFor(() -> !f.isLoading);
        assertEquals(2, f.gridAdapter.getCount());

        // A matching adapter count does not mean the views are laid out, so the test waits for two
        // children before touching one.
        StaggeredGridView grid = f.gridCollections.getRefreshableView();
        TestSupport.waitFor(() -> grid.getChildCount() == 2);
        View item = grid.getChildAt(1);
        float x = item.getLeft() + 1, y = item.getTop() + 1;
        // A down and up at one pixel inside the second child form a tap the grid turns into an
        // item click. That item's id, 6, is carried in the DetailOpac intent.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(6, next(a, DetailOpac.class).getIntExtra("id", 0));
    }

    @Test
    public void goBookShowsTheWelcomeAndListsGoBookItems() throws Exception {
        // GOBOOK mode shows the welcome dialog at once, found by its fragment tag, and lists only
        // GoBook items, three in the seed data.
        PhysicalLibraryMain a = open(new Intent(RuntimeEnvironment.getApplication(), PhysicalLibraryMain.class)
                .putExtra("loadWhat", PhysicalLibraryMain.GOBOOK));
        assertTrue(((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("welcome-gobook")).getDialog().isShowing());
        CollectionFragment f = a.collectionFragment;
        TestSupport.waitFor(() -> f.gridAdapter.getCount() == 3);
        for (int i = 0; i < 3; i++) {
            assertTrue(f.gridAdapter.getItem(i).isGoBook());
        }
    }

    @Test
    public void roomsListRefreshAndAVenueShowsItsContactChoices() throws Exception {
        PhysicalLibraryMain a = open(new Intent());
        // Switching to the rooms tab shows the venue list. onRefresh is then called directly on
        // the fragment to reload without a swipe, and the count must stay three.
        a.findViewById(R.id.physical_library_tvRoom).performClick();
        RecyclerView rooms = a.findViewById(R.id.rcVenue);
        TestSupport.waitFor(() -> rooms.getAdapter().getItemCount() == 3);
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof RoomRentFragment) {
                ((RoomRentFragment) f).onRefresh();
            }
        }
        // Waiting for a view holder at position 0 ensures the refreshed list is laid out before
        // its first row is read and clicked.
        TestSupport.waitFor(() -> rooms.getAdapter().getItemCount() == 3 && rooms.findViewHolderForAdapterPosition(0) != null);
        View first = rooms.findViewHolderForAdapterPosition(0).itemView;
        String name = text(first, R.id.tvVenueTitle);
        first.performClick();

        // CALL_PHONE is granted up front, yet the venue still records a request for it. The test
        // answers that request itself by calling onRequestPermissionsResult with code 1.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        DetailVenue v = Robolectric.buildActivity(DetailVenue.class, next(a, DetailVenue.class)).setup().get();
        TestSupport.waitFor(() -> text(v.getWindow().getDecorView(), R.id.venue_title).equals(name));
        v.findViewById(R.id.venue_btnContact).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(v).getLastRequestedPermission().requestedPermissions[0]);
        v.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant, a list of two contact choices appears. Choice 1 starts an ACTION_CALL
        // intent whose data holds the venue's number.
        AlertDialog choices = listDialog();
        assertEquals(2, shadowOf(choices).getItems().length);
        shadowOf(choices).clickOnItem(1);
        Intent call = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertTrue(call.getData().toString().contains("08123450000"));

        // With activity checking on, starting an intent that no installed app handles fails. The
        // first choice then shows the not-installed toast instead of opening an app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        v.findViewById(R.id.venue_btnContact).performClick();
        v.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != choices);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("WhatsApp belum terinstall", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRoomsRefreshTheServerRefusesStopsTheRefreshIndicator() throws Exception {
        TestSupport.login("budi@mail.example", "budi1234");
        PhysicalLibraryMain a = open(new Intent());
        a.findViewById(R.id.physical_library_tvRoom).performClick();
        RecyclerView rooms = a.findViewById(R.id.rcVenue);
        TestSupport.waitFor(() -> rooms.getAdapter().getItemCount() == 3);
        RoomRentFragment f = null;
        for (Fragment each : a.getSupportFragmentManager().getFragments()) {
            if (each instanceof RoomRentFragment) {
                f = (RoomRentFragment) each;
            }
        }
        // The server forgets the session: the first refused refresh shows the cached copy and drops it.
        TestSupport.startServer();
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeVenue);
        // The indicator is set by hand because onRefresh is called directly, and each refused
        // refresh must turn it off again.
        swipe.setRefreshing(true);
        f.onRefresh();
        TestSupport.waitFor(() -> rooms.getAdapter().getItemCount() == 3 && !swipe.isRefreshing());
        swipe.setRefreshing(true);
        f.onRefresh();
        // The second refusal has no cached copy left, so the no-result view shows while the
        // indicator stays off.
        TestSupport.waitFor(() -> a.findViewById(R.id.venueNoResult).getVisibility() == View.VISIBLE);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void loansShowDaysLeftAndALateLoansPenaltyAndOfferRenewal() throws Exception {
        TestSupport.login("budi@mail.example", "budi1234");
        PhysicalLibraryMain a = open(new Intent());
        // The loan shelf's grid, which for this member holds one current loan.
        StaggeredGridView grid = ((PullToRefreshStaggeredGridView) a.findViewById(R.id.shelf_opacBooks_fragment_gridBooks)).getRefreshableView();
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 1);
        // getView is called directly so the row can be read without waiting for layout, and each
        // call builds a fresh row.
        View row = grid.getAdapter().getView(0, null, grid);
        assertEquals("Balikpapan Tempo Dulu", text(row, R.id.opac_book_item_tvTitle));
        // A current loan shows the days remaining, and the register strip stays hidden for a
        // member.
        assertEquals("Tersisa 4 Hari", text(row, R.id.opac_book_item_tvInfo_day));
        assertEquals(View.GONE, a.findViewById(R.id.linearLayout2).getVisibility());

        row.findViewById(R.id.opac_book_item_btnMore).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the renew item. That opens DetailOpac in
        // FROM_EXTENDS mode for loan id 1.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.opac_book_item_menu_renew));
        Intent detail = next(a, DetailOpac.class);
        assertEquals(DetailOpac.FROM_EXTENDS, detail.getIntExtra("loadFrom", 0));
        assertEquals(1, detail.getIntExtra("id", 0));

        // The second choice of the show-what dialog switches to late loans. The wait checks the
        // row text as well, because the count is one both before and after the switch.
        a.findViewById(R.id.shelf_opacBooks_tvShowWhat).performClick();
        shadowOf(listDialog()).clickOnItem(1);
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 1 && "Telat 5 Hari".equals(
                text(grid.getAdapter().getView(0, null, grid), R.id.opac_book_item_tvInfo_day)));
        row = grid.getAdapter().getView(0, null, grid);
        assertEquals("Sejarah Kesultanan Kutai", text(row, R.id.opac_book_item_tvTitle));
        // A late loan shows days overdue and an estimated penalty in place of days left.
        assertEquals("Estimasi Biaya Rp. 5000,-", text(row, R.id.opac_book_item_tvInfo_cost));
    }

    @Test
    public void aNonMemberIsOfferedTheSignUpPage() throws Exception {
        // The default seed account is not a library member, so the register strip becomes visible.
        TestSupport.login(TestSupport.EMAIL, TestSupport.PASSWORD);
        PhysicalLibraryMain a = open(new Intent());
        View register = a.findViewById(R.id.linearLayout2);
        TestSupport.waitFor(() -> register.getVisibility() == View.VISIBLE);
        a.findViewById(R.id.shelf_opacBook_btnRegister).performClick();
        // Launching the sign-up intent makes its WebView load the library's registration page.
        SignUpMemberOpac s = Robolectric.buildActivity(SignUpMemberOpac.class, next(a, SignUpMemberOpac.class)).setup().get();
        assertEquals("http://opac.library.example:8123/inlislite3/pendaftaran",
                shadowOf((WebView) s.findViewById(R.id.sign_up_member_webView)).getLastLoadedUrl());
    }
}

/*
 * Hosts three pager tabs for the physical library (collection, rooms for rent and the user's
 * loans) and routes their events. Tab clicks and page swipes both go through app.setActiveTab with
 * the parallel tabs and tabTitles arrays, so the indicator and the pager stay in step. Book taps
 * become DetailOpac intents after a login check. End-of-list signals go to the loan fragment or to
 * the collection fragment, depending on the list that raised them. Scroll signals hide or show the
 * top bar.
 */
package mam.reader.ilibrary.opac;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import mam.reader.ibalikpapan.R;
import mam.reader.ilibrary.adapter.MocoPagerAdapter;
import mam.reader.ilibrary.app.ZalvivioApp;
import mam.reader.ilibrary.login.LoginActivity;
import mam.reader.ilibrary.model.opac.Catalog;
import mam.reader.ilibrary.opac.detailopac.DetailOpac;
import mam.reader.ilibrary.opac.opacAdapter.BookAdapter;
import mam.reader.ilibrary.opac.opacInteface.OpacListener;
import mam.reader.ilibrary.opac.search.SearchOpacActivity;

/**
 * The physical library: its catalogue (or go-book list, extra "loadWhat"), its rooms for rent and
 * the user's loans, in tabs.
 */
public class PhysicalLibraryMain extends AppCompatActivity implements CollectionFragment.CollectionFragmentListener,
        BookAdapter.CollectionAdapterListener, OpacListener, ViewPager.OnPageChangeListener {

    /**
     * The loadWhat value that selects the go-book list and triggers the welcome dialog.
     */
    public static final int GOBOOK = 50;

    ZalvivioApp app;
    ViewPager pager;
    View topBar;
    CollectionFragment collectionFragment;
    ShelfLoanFragment shelfLoanFragment;
    /**
     * Index i of tabs, tabTitles and the pager's fragments all refer to the same tab, so the three
     * must keep the same order.
     */
    int[] tabs = {R.id.physical_library_vCollection, R.id.physical_library_vRoom, R.id.physical_library_vLoan};
    int[] tabTitles = {R.id.physical_library_tvCollection, R.id.physical_library_tvRoom, R.id.physical_library_tvLoan};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.physical_library_main);
        app = (ZalvivioApp) getApplication();
        topBar = findViewById(R.id.physical_library_topBar);
        pager = findViewById(R.id.physical_library_pager);

        collectionFragment = new CollectionFragment();
        // The extra is forwarded only when present. Without it the fragment receives no arguments
        // and falls back to its own default.
        if (getIntent().hasExtra("loadWhat")) {
            Bundle args = new Bundle();
            args.putInt("loadWhat", getIntent().getIntExtra("loadWhat", CollectionFragment.ALL_BOOKS));
            collectionFragment.setArguments(args);
        }
        shelfLoanFragment = new ShelfLoanFragment();
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(collectionFragment);
        fragments.add(new RoomRentFragment());
        fragments.add(shelfLoanFragment);
        // A limit equal to the page count keeps every tab's fragment alive once created. The
        // fragments called from hasReachedBottom and onLastItem therefore keep their views while
        // another tab is shown.
        pager.setOffscreenPageLimit(fragments.size());
        pager.setAdapter(new MocoPagerAdapter(getSupportFragmentManager(), fragments, null));
        pager.addOnPageChangeListener(this);
        app.setActiveTab(this, 0, tabs, tabTitles, pager);

        // Shows only on a fresh start, not after recreation, and only when loadWhat equals GOBOOK
        // (50). Without the extra, the default 0 never matches.
        if (savedInstanceState == null && getIntent().getIntExtra("loadWhat", 0) == GOBOOK) {
            new DialogWelcomeGoBook().show(getSupportFragmentManager(), "welcome-gobook");
        }
    }

    public void back(View v) {
        finish();
    }

    public void search(View v) {
        startActivity(new Intent(this, SearchOpacActivity.class));
    }

    /**
     * Finds the tab index from the clicked view's position in tabTitles. An id that is not in the
     * array changes nothing.
     */
    public void showTab(View v) {
        for (int i = 0; i < tabTitles.length; i++) {
            if (tabTitles[i] == v.getId()) {
                app.setActiveTab(this, i, tabs, tabTitles, pager);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        app.setActiveTab(this, position, tabs, tabTitles, pager);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void openTypedOrCategorizedCollection(Catalog book) {
        onDetailOpac(book, DetailOpac.FROM_COLLECTION_PAGE);
    }

    @Override
    public void onDetailOpac(Catalog catalog, int loadFrom) {
        // Guests are sent to the login screen and no detail page opens.
        if (!app.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        Intent intent = new Intent(this, DetailOpac.class);
        intent.putExtra("id", catalog.getId());
        intent.putExtra("url_profile_opac", catalog.getUrlProfile());
        intent.putExtra("loadFrom", loadFrom);
        // FROM_EXTENDS maps to the current-tab shelf source; every other loadFrom maps to the
        // collection page.
        intent.putExtra(DetailOpac.BUNDLE_PARAM_FROM_WHERE, loadFrom == DetailOpac.FROM_EXTENDS
                ? DetailOpac.FROM_SHELF_PAGE_CURRENT_TAB : DetailOpac.FROM_COLLECTION_PAGE);
        startActivity(intent);
    }

    /**
     * Called again each time the last row is bound: the next page is asked for only while none is
     * loading and the last page came full.
     */
    @Override
    public void onLastItem(int loadFrom) {
        // Both shelf sources ask the loan fragment for more. Any other source is treated as the
        // collection list.
        if (loadFrom == DetailOpac.FROM_SHELF_PAGE_CURRENT_TAB || loadFrom == DetailOpac.FROM_SHELF_PAGE_AFFECTED_COLLECTION) {
            shelfLoanFragment.nextPage();
        } else {
            hasReachedBottom();
        }
    }

    @Override
    public void hasReachedBottom() {
        CollectionFragment f = collectionFragment;
        // A full last page means count equals currentPage * perPage. With perPage 20 and two pages
        // loaded, 40 items fetch page three, while 35 items mean the end was reached. The
        // isLoading check stops a second request while one is pending.
        if (!f.isLoading && f.gridAdapter.getCount() == f.currentPage * f.perPage) {
            f.getCollections();
        }
    }

    @Override
    public void onScrollUp() {
        topBar.setVisibility(View.GONE);
    }

    @Override
    public void onScrollDown() {
        topBar.setVisibility(View.VISIBLE);
    }

    /**
     * The search list's scroll signals share the same top-bar behaviour as the collection's.
     */
    @Override
    public void onScrollUpOpac() {
        onScrollUp();
    }

    @Override
    public void onScrollDownOpac() {
        onScrollDown();
    }

    @Override
    public void onBookTimeOut() {
        app.shortToast(getString(R.string.opac_time_out));
    }
}

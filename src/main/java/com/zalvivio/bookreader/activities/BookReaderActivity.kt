/*
 * Hosts a ReaderFragment for the book passed in the intent, with the reader toolbar above it and a
 * panel whose tabs swap a contents, bookmark or highlight list into one container. The activity is
 * both the toolbar's callback and the reader's listener. Page changes update the toolbar's
 * counters and go out as three local broadcasts, and taps on the page toggle the toolbar. Taps in
 * the lists come back as GO_TO_PAGE notifications, which close the panel and move the reader.
 */
package com.zalvivio.bookreader.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.folioreader.ui.view.FolioToolbar
import com.folioreader.view.FolioToolbarCallback
import com.zalvivio.bookreader.app.MocoBookModel
import com.zalvivio.bookreader.fragments.ReaderFragment
import com.zalvivio.bookreader.fragments.listofcontent.BookmarkFragment
import com.zalvivio.bookreader.fragments.listofcontent.HighlightFragment
import com.zalvivio.bookreader.fragments.listofcontent.ListOfContentFragment
import com.zalvivio.bookreader.utils.getNotify

import io.reactivex.disposables.CompositeDisposable

import mam.reader.ibalikpapan.R

/**
 * Shows the book of "moco_book_model" page by page under the reader toolbar, with a panel of its
 * contents, bookmarks and highlights; tells the app the page counts by local broadcasts.
 */
class BookReaderActivity : AppCompatActivity(), FolioToolbarCallback, ReaderFragment.ReaderListener {
    private lateinit var toolbar: FolioToolbar
    private lateinit var panel: View
    private lateinit var reader: ReaderFragment
    /**
     * Passed to getNotify and cleared in onDestroy.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.book_reader_act)

        toolbar = findViewById(R.id.book_reader_toolbar)
        toolbar.setListeners(this)
        toolbar.setConfigIlib()
        // These two ids come from the library's own R, not the app's, so the toolbar's search and
        // page-format buttons are hidden.
        toolbar.findViewById<View>(com.folioreader.R.id.toolbar_ibSearch).visibility = View.GONE
        toolbar.findViewById<View>(com.folioreader.R.id.toolbar_ibFormatPage).visibility = View.GONE
        panel = findViewById(R.id.book_reader_panel)
        findViewById<View>(R.id.book_reader_tabContents).setOnClickListener { showList(ListOfContentFragment()) }
        findViewById<View>(R.id.book_reader_tabBookmarks).setOnClickListener { showList(BookmarkFragment()) }
        findViewById<View>(R.id.book_reader_tabHighlights).setOnClickListener { showList(HighlightFragment()) }

        // After a recreation the fragment manager has already restored the ReaderFragment, so it
        // is reused. Only on first start is one built from the intent's "moco_book_model" extra,
        // which must be a MocoBookModel or the cast throws. commitNow attaches it at once, so
        // reader is usable before any page request arrives.
        reader = supportFragmentManager.findFragmentById(R.id.book_reader_page) as ReaderFragment?
            ?: ReaderFragment.newInstance(intent.getSerializableExtra("moco_book_model") as MocoBookModel).also {
                supportFragmentManager.beginTransaction().add(R.id.book_reader_page, it).commitNow()
            }

        getNotify(disposables) {
            // Only GO_TO_PAGE notifications are handled, and their response is the zero-based page
            // sent by the bookmark and contents adapters.
            if (it.tag == ReaderFragment.GO_TO_PAGE) {
                panel.visibility = View.GONE
                reader.showPage(it.response as Int)
            }
        }
    }

    private fun showList(fragment: Fragment) {
        // replace keeps a single list in the container, so switching tabs swaps fragments rather
        // than stacking them.
        supportFragmentManager.beginTransaction().replace(R.id.book_reader_list, fragment).commit()
    }

    /**
     * page is zero-based and shown one-based: page 0 of 120 sets the toolbar to 1 of 120 and
     * broadcasts total_page 120, current_page 1 and last_page 1.
     */
    override fun onPageChanged(page: Int, pageCount: Int) {
        toolbar.setCurrentPage(page + 1)
        toolbar.setTotalPage(pageCount)
        val broadcasts = LocalBroadcastManager.getInstance(this)
        broadcasts.sendBroadcast(Intent("com.bookreader.action.BOOKREADER_TOTAL_PAGE_CALLBACK").putExtra("total_page", pageCount))
        broadcasts.sendBroadcast(Intent("com.bookreader.action.BOOKREADER_CURRENT_PAGE_CALLBACK").putExtra("current_page", page + 1))
        broadcasts.sendBroadcast(Intent("com.bookreader.action.BOOKREADER_LAST_PAGE_CALLBACK").putExtra("last_page", page + 1))
    }

    override fun onPageTap() {
        toolbar.showOrHideIfVisible()
    }

    override fun startContentHighlightActivity() {
        // Opening the panel always starts on the contents list, whatever tab was chosen before.
        if (panel.visibility == View.VISIBLE) {
            panel.visibility = View.GONE
        } else {
            panel.visibility = View.VISIBLE
            showList(ListOfContentFragment())
        }
    }

    override fun back() {
        finish()
    }

    override fun bookmark() {
        // toggleBookmark returning true picks the added message.
        Toast.makeText(this, if (reader.toggleBookmark()) R.string.book_reader_bookmark_added else R.string.book_reader_bookmark_removed, Toast.LENGTH_SHORT).show()
    }

    override fun showSearch() {
    }

    override fun moreOption(view: View) {
    }

    override fun showConfigBottomSheetDialogFragment() {
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
    }
}

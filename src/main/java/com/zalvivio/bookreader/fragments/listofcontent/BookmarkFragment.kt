/*
 * Shows the page bookmarks of the open book in a list, or an empty-state view when the book has
 * none.
 */
package com.zalvivio.bookreader.fragments.listofcontent

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalvivio.bookreader.adapter.PageBookmarkAdapter
import com.zalvivio.bookreader.baseview.BaseFragment
import com.zalvivio.bookreader.databinding.FragmentPagebookmarkBinding
import com.zalvivio.bookreader.fragments.ReaderFragment

class BookmarkFragment : BaseFragment<FragmentPagebookmarkBinding>() {
    private var bookmarkAdapter: PageBookmarkAdapter? = null

    override val bindingInflater : (LayoutInflater, ViewGroup, Boolean) -> FragmentPagebookmarkBinding
        get() = FragmentPagebookmarkBinding::inflate

    override fun setup() {
        loadBookmarks()
    }

    private fun loadBookmarks(){
        // The !! on fb throws if ReaderFragment.fb is null when setup runs. Only a null list takes
        // the empty branch; an empty list still gets an adapter with no rows, and lavNoData keeps
        // its layout visibility.
        if (ReaderFragment.fb!!.book.info.pageBookmarks!=null){
            println("total pagebookmarks ${ReaderFragment.fb?.book?.info?.pageBookmarks?.size}")
            bookmarkAdapter = ReaderFragment.fb?.book?.info?.let { PageBookmarkAdapter(it.pageBookmarks) }
            binding.trvBookmarks.adapter = bookmarkAdapter
        }
        else {
            println("total pagebookmarks 0")
            binding.lavNoData.visibility = View.VISIBLE
        }
    }
}

/*
 * Lists the entries of the book info's bookmarks collection through HighlightAdapter, falling back
 * to an empty-state view.
 */
package com.zalvivio.bookreader.fragments.listofcontent

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalvivio.bookreader.adapter.HighlightAdapter
import com.zalvivio.bookreader.baseview.BaseFragment
import com.zalvivio.bookreader.databinding.FragmentHighlightBinding
import com.zalvivio.bookreader.fragments.ReaderFragment

class HighlightFragment : BaseFragment<FragmentHighlightBinding>() {
    private var highlightAdapter: HighlightAdapter? = null

    override val bindingInflater : (LayoutInflater, ViewGroup, Boolean) -> FragmentHighlightBinding
        get() = FragmentHighlightBinding::inflate

    override fun setup() {
        loadHighlight()
    }

    private fun loadHighlight(){
        // The !! after the safe calls throws if ReaderFragment.fb, its book or its info is null.
        // So this check only separates a null bookmarks list from a present one, empty or not.
        if (ReaderFragment.fb?.book?.info!!.bookmarks!=null){
            highlightAdapter = HighlightAdapter(ReaderFragment.fb!!.book.info.bookmarks)
            binding.trvHighlight.adapter = highlightAdapter
        }
        else {
            binding.lavNoData.visibility = View.VISIBLE
        }
    }

}

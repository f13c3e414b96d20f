/*
 * Builds the table-of-contents list from the top-level entries of the loaded book model and passes
 * along the current entry. When there is nothing to list, it shows an empty-state view instead.
 */
package com.zalvivio.bookreader.fragments.listofcontent

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.zalvivio.bookreader.adapter.TOCAdapter
import com.zalvivio.bookreader.baseview.BaseFragment
import com.zalvivio.bookreader.databinding.FragmentListOfContentBinding
import com.zalvivio.bookreader.fragments.ReaderFragment

import org.geometerplus.fbreader.bookmodel.TOCTree

class ListOfContentFragment : BaseFragment<FragmentListOfContentBinding>() {
    private var tocAdapter: TOCAdapter? = null

    override val bindingInflater : (
        LayoutInflater, ViewGroup, Boolean
    ) -> FragmentListOfContentBinding
        get() = FragmentListOfContentBinding::inflate

    override fun setup() {
        loadTOC()
    }

    private fun loadTOC() {
        // The || short-circuits, so hasChildren is called only on a non-null tree; a root with no
        // children counts as empty.
        if(ReaderFragment.fb!!.app.Model.TOCTree==null || !ReaderFragment.fb!!.app.Model.TOCTree.hasChildren()) {
            binding.lavNoData.visibility = View.VISIBLE
        } else{
            // May be null; TOCAdapter receives it as is, alongside the root's direct subtrees.
            val TOCRef: TOCTree? = ReaderFragment.fb!!.app.currentTOCElement
            val trees: List<TOCTree> = ReaderFragment.fb!!.app.Model.TOCTree.subtrees()
            tocAdapter = TOCAdapter(trees, TOCRef)
            binding.trvToc.adapter = tocAdapter
        }
    }
}

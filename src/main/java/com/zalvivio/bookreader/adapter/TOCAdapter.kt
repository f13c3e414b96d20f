/*
 * Lists contents entries with their text and one-based page, in bold for the entry equal to
 * current. A tap sends the entry's zero-based reference as a GO_TO_PAGE notification.
 */
package com.zalvivio.bookreader.adapter

import android.graphics.Typeface
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalvivio.bookreader.fragments.ReaderFragment
import com.zalvivio.bookreader.utils.sendNotify

import org.geometerplus.fbreader.bookmodel.TOCTree

/** The contents entries, the current one in bold; a tapped entry's page is sent to the reader. */
class TOCAdapter(private val trees: List<TOCTree>, private val current: TOCTree?) : RecyclerView.Adapter<RowHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val tree = trees[position]
        holder.title.text = tree.text
        // The typeface is set both ways because rows are recycled: setting only bold would leave a
        // reused row bold.
        holder.title.setTypeface(null, if (tree == current) Typeface.BOLD else Typeface.NORMAL)
        // reference is used as a zero-based page, so 9 shows as 10.
        holder.page.text = (tree.reference + 1).toString()
        holder.itemView.setOnClickListener { sendNotify(ReaderFragment.GO_TO_PAGE, tree.reference) }
    }

    override fun getItemCount(): Int = trees.size
}

/*
 * Lists bookmarked pages, each row labelled as a bookmark with its page shown one-based. A tap
 * sends the zero-based page as a GO_TO_PAGE notification.
 */
package com.zalvivio.bookreader.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalvivio.bookreader.fragments.ReaderFragment
import com.zalvivio.bookreader.utils.sendNotify

import mam.reader.ibalikpapan.R

/** The bookmarked pages (zero-based); a tapped one is sent to the reader. */
class PageBookmarkAdapter(private val pages: List<Int>?) : RecyclerView.Adapter<RowHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val page = pages!![position]
        holder.title.setText(R.string.label_bookmark)
        // Stored pages are zero-based: page 4 shows as 5, while the tap sends 4 unchanged.
        holder.page.text = (page + 1).toString()
        holder.itemView.setOnClickListener { sendNotify(ReaderFragment.GO_TO_PAGE, page) }
    }

    override fun getItemCount(): Int = pages?.size ?: 0
}

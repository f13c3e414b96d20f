/*
 * Lists highlight texts, one per row in RowHolder's title.
 */
package com.zalvivio.bookreader.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

/** The texts of the book's highlights. */
class HighlightAdapter(private val highlights: List<String>?) : RecyclerView.Adapter<RowHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(parent)

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        holder.title.text = highlights!![position]
    }

    /**
     * A null list counts as empty, so onBindViewHolder and its !! are never reached without a
     * list.
     */
    override fun getItemCount(): Int = highlights?.size ?: 0
}

// SKELETON: to be written by the issue on the PDFium reader and the book reader module (issue 9)
package com.zalvivio.bookreader.adapter

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import org.geometerplus.fbreader.bookmodel.TOCTree

class TOCAdapter(trees: List<TOCTree>, current: TOCTree?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(View(parent.context)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }

    override fun getItemCount(): Int = 0
}

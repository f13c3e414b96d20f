package com.zalvivio.bookreader.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mam.reader.ibalikpapan.R

/** A list row of the reader's lists: a title and a page. */
class RowHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.toc_adapter, parent, false)) {
    val title: TextView = itemView.findViewById(R.id.toc_adapter_title)
    val page: TextView = itemView.findViewById(R.id.toc_adapter_page)
}

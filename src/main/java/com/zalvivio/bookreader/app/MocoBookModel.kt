package com.zalvivio.bookreader.app

import java.io.Serializable

/** The book that BookReaderActivity shows: a PDF file and the password that opens it. */
class MocoBookModel(
    val bookId: String,
    val title: String,
    val filePath: String,
    val cover: String,
    val password: String,
    val pdf: Boolean
) : Serializable

// SKELETON: to be written by the issue on download and readers (issue 7)
package com.zalvivio.bookreader.app

import java.io.Serializable

class MocoBookModel(
    val bookId: String,
    val title: String,
    val filePath: String,
    val cover: String,
    val password: String,
    val pdf: Boolean
) : Serializable

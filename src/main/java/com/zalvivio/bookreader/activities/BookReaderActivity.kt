// SKELETON: to be written by the issue on download and readers (issue 7)
package com.zalvivio.bookreader.activities

import androidx.appcompat.app.AppCompatActivity

class BookReaderActivity : AppCompatActivity()

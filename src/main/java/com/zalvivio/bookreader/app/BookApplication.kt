// SKELETON: to be written by the issue on the PDFium reader and the book reader module (issue 9)
package com.zalvivio.bookreader.app

import android.app.Application

open class BookApplication : Application()

// SKELETON: to be written by the issue on the PDFium reader and the book reader module (issue 9)
package com.zalvivio.bookreader.utils

data class ResponseNotifyHelper(val tag: String, val response: Any)

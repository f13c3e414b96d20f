/*
 * Pairs a tag with any response object as one value, with data-class equality.
 */
package com.zalvivio.bookreader.utils

data class ResponseNotifyHelper(val tag: String, val response: Any)

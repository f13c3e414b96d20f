// SKELETON: to be written by the issue on the PDFium reader and the book reader module (issue 9)
package com.zalvivio.bookreader.thirdparty.notify

import io.reactivex.Scheduler

interface EventProvider {
    fun io(): Scheduler

    fun mainThread(): Scheduler
}

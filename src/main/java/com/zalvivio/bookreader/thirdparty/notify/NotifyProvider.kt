// SKELETON: to be written by the issue on the PDFium reader and the book reader module (issue 9)
package com.zalvivio.bookreader.thirdparty.notify

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class NotifyProvider : EventProvider {
    override fun io(): Scheduler = Schedulers.io()

    override fun mainThread(): Scheduler = AndroidSchedulers.mainThread()
}

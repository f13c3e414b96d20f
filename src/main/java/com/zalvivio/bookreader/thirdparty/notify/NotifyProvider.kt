/*
 * Implements EventProvider with RxJava's shared I/O scheduler and the Android main-thread
 * scheduler.
 */
package com.zalvivio.bookreader.thirdparty.notify

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class NotifyProvider : EventProvider {
    override fun io(): Scheduler = Schedulers.io()

    override fun mainThread(): Scheduler = AndroidSchedulers.mainThread()
}

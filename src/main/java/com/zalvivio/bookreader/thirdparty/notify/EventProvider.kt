/*
 * Supplies RxJava schedulers for background I/O and for the main thread.
 */
package com.zalvivio.bookreader.thirdparty.notify

import io.reactivex.Scheduler

interface EventProvider {
    fun io(): Scheduler

    fun mainThread(): Scheduler
}

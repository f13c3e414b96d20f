/*
 * Small helpers for logging, for passing tagged responses over Notify, and for asking the runtime
 * to collect garbage.
 */
package com.zalvivio.bookreader.utils

import android.util.Log

import com.zalvivio.bookreader.thirdparty.notify.Notify
import com.zalvivio.bookreader.thirdparty.notify.NotifyProvider

import io.reactivex.disposables.CompositeDisposable

fun log(tag: String, message: String) {
    Log.d(tag, message)
}

/**
 * Wraps the response with its tag in a ResponseNotifyHelper, the only type getNotify listens for.
 */
fun sendNotify(TAG: String, response: Any){
    Notify.send(ResponseNotifyHelper(TAG, response))
}

fun getNotify(
    compositeDisposable: CompositeDisposable,
    notifyResponse: (ResponseNotifyHelper)-> Unit
){
    // Adding the subscription to the composite ties its lifetime to it, so clearing or disposing
    // the composite stops the notifyResponse calls.
    compositeDisposable.add(
        Notify
            .listen(ResponseNotifyHelper::class.java,
                NotifyProvider(), {
                    notifyResponse(it)
                },{
                    log("Notify Error:", it.message!!)
                })
    )
}

fun reclaimMemory() {
    // Finalization and both gc calls are requests that the runtime may or may not act on.
    System.runFinalization()
    Runtime.getRuntime().gc()
    System.gc()
}

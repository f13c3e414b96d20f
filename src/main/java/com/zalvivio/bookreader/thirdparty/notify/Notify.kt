/*
 * A process-wide event bus over a single PublishSubject: send pushes any object into the subject.
 * listen returns a subscription that delivers only events of one exact class, on the scheduler
 * from EventProvider.mainThread. Events sent before a listener subscribes are not replayed to it.
 */
package com.zalvivio.bookreader.thirdparty.notify

import android.util.Log

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

object Notify {
    private val TAG = "Notify"
    private val subject: Subject<Any> = PublishSubject.create()
    fun <T> listen(
        tClass: Class<T>,
        subscriber: EventProvider,
        onNext: Consumer<T>,
        onError: Consumer<Throwable>
    ): Disposable {
        Log.d(TAG, tClass.name)
        return subject
            .subscribeOn(subscriber.io())
            .observeOn(subscriber.mainThread())
            // only events whose runtime class is exactly tClass are delivered
            .filter { event -> event.javaClass == tClass }
            .map { event -> event as T }
            .subscribe(onNext, onError)
    }

    fun send(event: Any) {
        subject.onNext(event)
    }
}

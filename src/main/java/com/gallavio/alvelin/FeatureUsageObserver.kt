/*
 * Broadcasts integer feature codes through one process-wide instance: emitFeature pushes a code
 * onto a PublishSubject, and getSubject hands out that same subject as an Observable for listeners
 * to subscribe to.
 */
package com.gallavio.alvelin

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject

/**
 * Publishes feature usage events to its subscribers.
 */
class FeatureUsageObserver : Disposable {

    companion object {
        private val lazyObserver = lazy { SingletonHolder.getInstance() }
        @JvmStatic
        fun getInstance() = lazyObserver.value
    }

    /**
     * A PublishSubject delivers only codes emitted after a listener subscribes; earlier codes are
     * not replayed.
     */
    private var subject: Subject<Int> = PublishSubject.create()

    fun getSubject(): Observable<Int> {
        return subject
    }

    fun emitFeature(featureToLog: Int) {
        subject.onNext(featureToLog)
    }

    override fun dispose() {
        subject.onComplete()
    }

    override fun isDisposed(): Boolean {
        return false
    }

    /**
     * Holds the single eagerly created instance.
     */
    private object SingletonHolder {
        private val instance = FeatureUsageObserver()
        fun getInstance() = instance
    }
}

/*
 * Kotlin helpers for RxJava 3. They cover default callbacks, factories for Maybe and Observable,
 * disposal that tolerates null, and subscribe shortcuts whose errors go to AppLogger instead of
 * being unhandled.
 */
package com.gallavio.util

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable

import io.reactivex.rxjava3.functions.Supplier

fun doNothing(): () -> Unit = {}


/**
 * Logs only the message, so a throwable without a message logs the text "null" and no stack trace.
 */
fun logError(): (Throwable) -> Unit = { throwable ->
    AppLogger.errorWith("KRXUtils") { "${throwable.message}" }
}

// Emits the supplied value, or completes empty when the supplier returns null
fun <T : Any> fromSupplier(valueSupplier: Supplier<T?>): Maybe<T> {
    // The supplier runs again on each subscription, not once at creation.
    return Maybe.create { emitter ->
        val value = valueSupplier.get()
        if (value != null) {
            emitter.onSuccess(value)
        } else {
            emitter.onComplete()
        }
    }
}

fun <T : Any> fromVarargs(vararg input: T): Observable<T> {
    return Observable.fromIterable(input.toList())
}

/**
 * Accepts a null receiver and leaves already disposed handles alone, so it can be called
 * repeatedly.
 */
fun Disposable?.disposeQuietly() {
    if (this != null && !isDisposed) {
        dispose()
    }
}

fun Completable.subscribeCompletable(
    onCompleted: () -> Unit = doNothing(),
    onError: (Throwable) -> Unit = logError()
): Disposable {
    return subscribe(onCompleted, onError)
}

/**
 * Errors are only logged, so callers get no error callback.
 */
fun <T : Any> Single<T>.subscribeSingle(
    onSuccess: (T) -> Unit
): Disposable {
    return subscribe(onSuccess, logError())
}

/**
 * True while each count is larger than the one before (RxUtils.isIncreasing over the counts).
 */
fun Observable<Int>.isIncreasing(): Observable<Boolean> = RxUtils.isIncreasing(map { it.toLong() })

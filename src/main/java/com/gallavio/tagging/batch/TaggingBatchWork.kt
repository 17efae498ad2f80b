/*
 * Lists batch lifecycle steps; all except failBatch return a Completable to subscribe.
 */
package com.gallavio.tagging.batch

import io.reactivex.rxjava3.core.Completable

interface TaggingBatchWork {
    fun startBatch(): Completable
    fun completeBatch(): Completable
    fun checkBatch(): Completable
    fun failBatch(error: Throwable)
    fun reset(): Completable
    fun scheduleFirstBatch(): Completable
}

/*
 * Queues SyveBexItem values and marks and counts failures, each as an RxJava stream.
 */
package com.gallavio.tagging.batch

import app.syvebex.SyveBexItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface TaggingItemsQueue {
    fun enqueueItems(items: List<SyveBexItem>): Completable
    fun getQueuedItems(): Single<List<SyveBexItem>>
    fun markItemFailed(item: SyveBexItem, error: Throwable): Completable

    fun countQueuedItems(): Single<Int>
    fun countAllFailed(): Single<Int>
}

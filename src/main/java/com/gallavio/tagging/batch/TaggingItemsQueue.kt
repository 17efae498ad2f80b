package com.gallavio.tagging.batch

import app.syvebex.SyveBexItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.e0_2

/**
 * Queue of items awaiting tagging, with separate counts for queued items and failed items.
 */
interface TaggingItemsQueue {
    fun enqueueItems(items: List<SyveBexItem>): Completable
    fun getQueuedItems(): e0_2<List<SyveBexItem>>
    fun markItemFailed(item: SyveBexItem, error: Throwable): Completable

    fun countQueuedItems(): e0_2<Int>
    fun countAllFailed(): e0_2<Int>
}

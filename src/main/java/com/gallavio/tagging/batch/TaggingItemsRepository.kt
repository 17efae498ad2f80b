/*
 * Stores SyveBexItem records: fetches next or retry batches bounded by a limit and a failure cap,
 * saves, marks failures and counts them.
 */
package com.gallavio.tagging.batch

import app.syvebex.SyveBexItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface TaggingItemsRepository {
    fun getItemsForRetry(limit: Int, maxFailuresCount: Int, uploadDateConstraint: Long): Single<List<SyveBexItem>>
    fun getNextItems(limit: Int, maxFailuresCount: Int): Single<List<SyveBexItem>>

    /**
     * ClientSingleTaggingWorkerLogic calls this with a one-item list after remote tags are set.
     */
    fun saveItems(items: List<SyveBexItem>): Completable
    fun markItemFailed(item: SyveBexItem, error: Throwable): Completable

    fun countPendingItems(): Single<Int>
    fun countRetryItems(maxFailuresCount: Int, uploadDateConstraint: Long): Single<Int>
    fun countFailedItems(maxFailuresCount: Int): Single<Int>
}

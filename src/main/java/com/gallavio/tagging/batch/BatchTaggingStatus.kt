/*
 * Reads and writes batch tagging timestamps and item counts as RxJava streams.
 */
package com.gallavio.tagging.batch

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe

interface BatchTaggingStatus {
    /**
     * Getters return Maybe, so a caller must handle completion without a value.
     */
    fun getFirstBatchTaggingScheduledTimestamp(): Maybe<Long>
    fun getLastBatchTaggingStartedTimestamp(): Maybe<Long>
    fun getLastBatchTaggingCheckTimestamp(): Maybe<Long>
    fun getLastProcessedItemsCount(): Maybe<Int>
    fun getLastPendingItemsCount(): Maybe<Int>

    /**
     * In BatchTaggingStateStore, setters write only when the returned Completable is subscribed.
     */
    fun setLastBatchTaggingStartedTimestamp(ts: Long): Completable
    fun setLastBatchTaggingCompletedTimestamp(ts: Long): Completable
    fun setFirstBatchTaggingScheduledTimestamp(ts: Long): Completable
    fun setLastBatchTaggingCheckTimestamp(ts: Long): Completable
    fun setLastProcessedItemsCount(count: Int): Completable
    fun setLastPendingItemsCount(count: Int): Completable

    /**
     * In BatchTaggingStateStore this removes all six stored keys.
     */
    fun reset(): Completable
}

package com.gallavio.tagging.batch

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.l_2

/**
 * Timestamps and item counts of batch tagging runs. After reset, every getter reads a key with no
 * stored value.
 */
interface BatchTaggingStatus {
    fun getFirstBatchTaggingScheduledTimestamp(): l_2<Long>
    fun getLastBatchTaggingStartedTimestamp(): l_2<Long>
    fun getLastBatchTaggingCheckTimestamp(): l_2<Long>
    fun getLastProcessedItemsCount(): l_2<Int>
    fun getLastPendingItemsCount(): l_2<Int>

    fun setLastBatchTaggingStartedTimestamp(ts: Long): Completable
    fun setLastBatchTaggingCompletedTimestamp(ts: Long): Completable
    fun setFirstBatchTaggingScheduledTimestamp(ts: Long): Completable
    fun setLastBatchTaggingCheckTimestamp(ts: Long): Completable
    fun setLastProcessedItemsCount(count: Int): Completable
    fun setLastPendingItemsCount(count: Int): Completable

    fun reset(): Completable
}

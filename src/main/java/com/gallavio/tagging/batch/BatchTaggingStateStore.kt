/*
 * Keeps batch tagging progress, meaning four timestamps and two item counts, as key/value pairs in
 * a BaseStore behind the BatchTaggingStatus contract. Each getter reads one key through
 * store.getAsync, and each setter wraps a blocking store.put in a Completable. Every stream is
 * subscribed on the RxJava io scheduler, so no read or write happens until a caller subscribes.
 * Getters return Maybe, so callers must handle completion with no value. reset clears all six keys
 * in one action.
 */
package com.gallavio.tagging.batch

import app.store.BaseStore
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 *   BatchTaggingStatus implementation done exploiting the app local storage system
 *   to store data in form of simple key/ value pairs
 */
internal class BatchTaggingStateStore(
    private val store: BaseStore
) : BatchTaggingStatus {

    // BatchTaggingStatus
    override fun getLastProcessedItemsCount(): Maybe<Int> = loadIntValue(STORE_KEY_LAST_PROCESSED_ITEMS_COUNT)
    override fun getLastPendingItemsCount(): Maybe<Int> = loadIntValue(STORE_KEY_LAST_PENDING_ITEMS_COUNT)

    override fun setLastBatchTaggingStartedTimestamp(ts: Long): Completable =
            putLongAsync(STORE_KEY_LAST_BATCH_TAGGING_STARTED_TIMESTAMP, ts)

    override fun getFirstBatchTaggingScheduledTimestamp(): Maybe<Long> =
            loadLongValue(STORE_KEY_FIRST_BATCH_TAGGING_SCHEDULED_TIMESTAMP)

    override fun getLastBatchTaggingStartedTimestamp(): Maybe<Long> =
            loadLongValue(STORE_KEY_LAST_BATCH_TAGGING_STARTED_TIMESTAMP)

    override fun setLastBatchTaggingCompletedTimestamp(ts: Long): Completable =
            putLongAsync(STORE_KEY_LAST_BATCH_TAGGING_COMPLETED_TIMESTAMP, ts)

    override fun setFirstBatchTaggingScheduledTimestamp(ts: Long): Completable =
            putLongAsync(STORE_KEY_FIRST_BATCH_TAGGING_SCHEDULED_TIMESTAMP, ts)

    override fun getLastBatchTaggingCheckTimestamp(): Maybe<Long> =
            loadLongValue(STORE_KEY_LAST_BATCH_TAGGING_CHECK_TIMESTAMP)

    override fun setLastPendingItemsCount(count: Int): Completable =
            putIntAsync(STORE_KEY_LAST_PENDING_ITEMS_COUNT, count)

    override fun setLastBatchTaggingCheckTimestamp(ts: Long): Completable =
            putLongAsync(STORE_KEY_LAST_BATCH_TAGGING_CHECK_TIMESTAMP, ts)

    override fun setLastProcessedItemsCount(count: Int): Completable =
            putIntAsync(STORE_KEY_LAST_PROCESSED_ITEMS_COUNT, count)

    /**
     * All six removals run in one action, so a throw from any remove skips the ones after it and
     * arrives as onError.
     */
    override fun reset(): Completable =
        Completable.fromAction { resetStoreKeys(this) }.subscribeOn(Schedulers.io())

    /**
     * Int::class.java and Long::class.java resolve to the primitive int and long classes here, not
     * the boxed java.lang.Integer and java.lang.Long.
     */
    private fun loadIntValue(key: String): Maybe<Int> = store.getAsync(key, Int::class.java).subscribeOn(Schedulers.io())
    private fun loadLongValue(key: String): Maybe<Long> = store.getAsync(key, Long::class.java).subscribeOn(Schedulers.io())

    /**
     * fromAction defers put until subscription and repeats it on each subscription; an exception
     * thrown by put is delivered as onError.
     */
    private fun putIntAsync(key: String, value: Int): Completable =
            Completable.fromAction { putIntValue(this, key, value) }.subscribeOn(Schedulers.io())

    private fun putLongAsync(key: String, value: Long): Completable =
            Completable.fromAction { putLongValue(this, key, value) }.subscribeOn(Schedulers.io())

    /**
     * Each key string equals its constant's name, so changing a value would leave data already
     * saved under the old key unread.
     */
    companion object {
        private const val STORE_KEY_FIRST_BATCH_TAGGING_SCHEDULED_TIMESTAMP = "STORE_KEY_FIRST_BATCH_TAGGING_SCHEDULED_TIMESTAMP"
        private const val STORE_KEY_LAST_BATCH_TAGGING_STARTED_TIMESTAMP = "STORE_KEY_LAST_BATCH_TAGGING_STARTED_TIMESTAMP"
        private const val STORE_KEY_LAST_BATCH_TAGGING_COMPLETED_TIMESTAMP = "STORE_KEY_LAST_BATCH_TAGGING_COMPLETED_TIMESTAMP"
        private const val STORE_KEY_LAST_BATCH_TAGGING_CHECK_TIMESTAMP = "STORE_KEY_LAST_BATCH_TAGGING_CHECK_TIMESTAMP"
        private const val STORE_KEY_LAST_PENDING_ITEMS_COUNT = "STORE_KEY_LAST_PENDING_ITEMS_COUNT"
        private const val STORE_KEY_LAST_PROCESSED_ITEMS_COUNT = "STORE_KEY_LAST_PROCESSED_ITEMS_COUNT"

        // The companion has no implicit outer instance, so these helpers take the
        // BatchTaggingStateStore explicitly to reach its private store.
        private fun putIntValue(stateStore: BatchTaggingStateStore, key: String, value: Int) {
            stateStore.store.put(key, value)
        }

        private fun putLongValue(stateStore: BatchTaggingStateStore, key: String, value: Long) {
            stateStore.store.put(key, value)
        }

        // This must list every key the class writes; a key left out here would survive reset.
        private fun resetStoreKeys(stateStore: BatchTaggingStateStore) {
            val store = stateStore.store
            store.remove(STORE_KEY_FIRST_BATCH_TAGGING_SCHEDULED_TIMESTAMP)
            store.remove(STORE_KEY_LAST_BATCH_TAGGING_STARTED_TIMESTAMP)
            store.remove(STORE_KEY_LAST_BATCH_TAGGING_COMPLETED_TIMESTAMP)
            store.remove(STORE_KEY_LAST_BATCH_TAGGING_CHECK_TIMESTAMP)
            store.remove(STORE_KEY_LAST_PENDING_ITEMS_COUNT)
            store.remove(STORE_KEY_LAST_PROCESSED_ITEMS_COUNT)
        }
    }
}

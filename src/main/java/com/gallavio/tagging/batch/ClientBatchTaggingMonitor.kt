/*
 * Records batch tagging lifecycle timestamps and item counts in a shared status store, and reports
 * suspected problems through the analytics callback. startBatch reports the start, runs checkBatch
 * and then stores the start time. completeBatch stores the completion time and then reports the
 * failed-item count. checkBatch runs only when no check time is stored or a day has passed since
 * the last one. It first checks execution (idle since the last start, never started since the
 * first schedule, or never started nor scheduled), then compares current counts with stored ones,
 * then saves the check time.
 */
package com.gallavio.tagging.batch

import com.gallavio.util.Logger
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import androidx.core.util.Supplier
import java.util.concurrent.TimeUnit

/**
 * Secondary mechanism that uses verifiers to analyse state and report potential issues with batch tagging.
 */
class ClientBatchTaggingMonitor(
    private val analytics: BatchTaggingCallback,
    private val repository: TaggingItemsQueue,
    private val store: BatchTaggingStatus,
    private val currentTimeProvider: Supplier<Long>
) : TaggingBatchWork {
    companion object {
        val dayMillis: Long = TimeUnit.DAYS.toMillis(1)
        /**
         * Thresholds for the idle and never-started reports; the public dayMillis sets the minimum
         * gap between checks.
         */
        private val oneDayMillis: Long = TimeUnit.DAYS.toMillis(1)
        private val threeDaysMillis: Long = TimeUnit.DAYS.toMillis(3)
        private val sevenDaysMillis: Long = TimeUnit.DAYS.toMillis(7)
        private val thirtyDaysMillis: Long = TimeUnit.DAYS.toMillis(30)
    }

    /**
     * Reads the time from the system clock; the primary constructor takes the clock as a supplier.
     */
    constructor(
        analytics: BatchTaggingCallback,
        repository: TaggingItemsQueue,
        store: BatchTaggingStatus
    ) : this(analytics, repository, store, Supplier<Long> { System.currentTimeMillis() })

    /**
     * The completion timestamp is written first, and a failure there propagates. Errors from
     * counting or reporting failed items go to failBatch and are swallowed, so the returned
     * Completable still completes.
     */
    override fun completeBatch(): Completable {
        return store.setLastBatchTaggingCompletedTimestamp(now())
            .andThen(
                repository.countAllFailed()
                    .flatMapCompletable(::reportProcessed)
                    .onErrorComplete {
                        failBatch(it)
                        true
                    }
            )
    }

    /**
     * Records the first scheduled time, unless one is already stored.
     */
    override fun scheduleFirstBatch(): Completable {
        // Mapping an empty result to -1 means any non-positive stored value counts as absent and
        // is overwritten with the current time.
        return store.getFirstBatchTaggingScheduledTimestamp().defaultIfEmpty(-1L)
            .flatMapCompletable { scheduledTimestamp ->
                if (scheduledTimestamp > 0) {
                    Completable.complete()
                } else {
                    store.setFirstBatchTaggingScheduledTimestamp(now())
                }
            }
    }

    /**
     * The checks run before the new start time is stored, so checkIdleSince measures from the
     * previous start rather than from now.
     */
    override fun startBatch(): Completable {
        return reportBatchTaggingStarted()
            .andThen(checkBatch())
            .andThen(store.setLastBatchTaggingStartedTimestamp(now()))
    }

    private fun reportBatchTaggingStarted(): Completable {
        return Completable.fromAction { analytics.onStart() }
    }

    private fun reportProcessed(pendingItemsCount: Int): Completable {
        return Completable.fromAction { analytics.onPendingItemsCount(pendingItemsCount) }
    }

    /**
     * Checks how long batch tagging has been idle if it ever started, otherwise how long it has not started.
     */
    private fun checkClientBatchTaggingExecution(): Completable {
        // A missing or non-positive last start means the batch never started, so the check falls
        // back to the first scheduled time.
        return store.getLastBatchTaggingStartedTimestamp().defaultIfEmpty(-1L)
            .flatMapCompletable { timeFromLastStart ->
                if (timeFromLastStart > 0) checkIdleSince(timeFromLastStart)
                else checkElapsedSinceStart()
            }
    }

    private fun checkIdleSince(lastStartedTime: Long): Completable {
        return Completable.fromAction {
            // Tiers are tested from largest to smallest, so only the highest one reached is
            // reported. For example, a start 4 days ago passes 3 days but not 7 and yields
            // ClientBatchTaggingIdle3Days. Under one day nothing is reported.
            val elapsedTime = now() - lastStartedTime
            val error: Throwable? =
                when {
                    elapsedTime >= thirtyDaysMillis -> ClientBatchTaggingIdle30Days()
                    elapsedTime >= sevenDaysMillis -> ClientBatchTaggingIdle7Days()
                    elapsedTime >= threeDaysMillis -> ClientBatchTaggingIdle3Days()
                    elapsedTime >= oneDayMillis -> ClientBatchTaggingIdle1Day()
                    else -> null
                }
            if (error != null) {
                // The failure is logged and reported, but the Completable still completes, so the
                // processing-status check that follows still runs.
                Logger.errorWith("ClientBatchTaggingMonitor") { error.message }
                analytics.onFailure(error)
            }
        }
    }

    private fun checkElapsedSinceStart(): Completable {
        // If nothing was ever scheduled, a report is made only when an earlier check time is
        // stored. On the very first check, nothing is reported.
        return store.getFirstBatchTaggingScheduledTimestamp().defaultIfEmpty(-1L)
            .flatMapCompletable { firstBatchTaggingScheduledTime ->
                if (firstBatchTaggingScheduledTime > 0) checkNeverStartedSince(firstBatchTaggingScheduledTime)
                else store.getLastBatchTaggingCheckTimestamp().defaultIfEmpty(-1L)
                    .flatMapCompletable { checkNeverStartedNorScheduled(it) }
            }
    }

    private fun checkNeverStartedSince(firstScheduledTime: Long): Completable {
        return Completable.fromAction {
            // Same tiering as checkIdleSince, measured from the first scheduled time. For example,
            // 8 days since scheduling yields ClientBatchTaggingNeverStarted7Days.
            val elapsedTime = now() - firstScheduledTime
            val error: Throwable? =
                when {
                    elapsedTime >= thirtyDaysMillis -> ClientBatchTaggingNeverStarted30Days()
                    elapsedTime >= sevenDaysMillis -> ClientBatchTaggingNeverStarted7Days()
                    elapsedTime >= threeDaysMillis -> ClientBatchTaggingNeverStarted3Days()
                    elapsedTime >= oneDayMillis -> ClientBatchTaggingNeverStarted1Day()
                    else -> null
                }
            if (error != null) {
                Logger.errorWith("ClientBatchTaggingMonitor") { error.message }
                analytics.onFailure(error)
            }
        }
    }

    private fun checkNeverStartedNorScheduled(lastCheckTime: Long): Completable {
        return Completable.fromAction {
            // A positive check time means at least one earlier check ran while neither a start nor
            // a schedule had ever been recorded.
            if (lastCheckTime > 0) {
                val error = ClientBatchTaggingNeverStartedNorScheduled()
                Logger.errorWith("ClientBatchTaggingMonitor") { error.message }
                analytics.onFailure(error)
            }
        }
    }

    /**
     * Compares processed and pending item counts with the stored ones to detect slow or blocked processing.
     * Skipped on the very first check, when nothing has been stored yet.
     */
    private fun checkClientBatchTaggingProcessingStatus(): Completable {
        // Reads the stored check time before saveCheckTime overwrites it at the end of checkBatch.
        // When the result is true, no counts are read or stored.
        return isFirstBatchTaggingCheck()
            .flatMapCompletable { isFirstCheck ->
                if (isFirstCheck) {
                    Completable.complete()
                } else {
                    // Both sources also write their current counts to the store, so each check
                    // measures deltas from the previous check's counts.
                    Single.zip(getAndUpdateProcessedCount(), getAndUpdatePendingQueue()) { processedDelta, pendingQueue ->
                        Logger.info("ClientBatchTaggingMonitor") { "Checking processing status with processedDelta=$processedDelta and pendingQueue=$pendingQueue" }
                        when {
                            // A shrinking or empty pending queue is Ok. Otherwise, zero processed
                            // items means Blocked and any other value means Slow. For example,
                            // pending 10 to 12 with processedDelta 0 is Blocked, and with
                            // processedDelta 5 it is Slow. An unchanged non-empty queue is never
                            // Ok.
                            pendingQueue.hasNegativeDelta() || pendingQueue.isEmpty() -> ProcessingStatus.Ok
                            processedDelta == 0 -> ProcessingStatus.Blocked
                            else -> ProcessingStatus.Slow
                        }
                    }
                        .flatMapCompletable { status ->
                            Logger.info("ClientBatchTaggingMonitor") { "Status is $status" }
                            val error: Throwable? =
                                when (status) {
                                    ProcessingStatus.Ok -> null
                                    ProcessingStatus.Slow -> ClientBatchTaggingSlow()
                                    ProcessingStatus.Blocked -> ClientBatchTaggingBlocked()
                                }
                            Completable.fromAction {
                                if (error != null) {
                                    Logger.errorWith("ClientBatchTaggingMonitor") { error.message }
                                    analytics.onFailure(error)
                                }
                            }
                        }
                }
            }
    }

    /**
     * Emits the number of items processed since the last stored count, and stores the current count.
     */
    private fun getAndUpdateProcessedCount(): Single<Int> {
        // The current value comes from countQueuedItems, and a missing stored value counts as 0.
        // For example, stored 40 and current 55 emits 15 and stores 55.
        return repository.countQueuedItems()
            .flatMap { currentItemsProcessed ->
                store.getLastProcessedItemsCount().defaultIfEmpty(0)
                    .map { lastStoredItemsProcessed -> currentItemsProcessed - lastStoredItemsProcessed }
                    .flatMap { currentItemsProcessedDelta ->
                        store.setLastProcessedItemsCount(currentItemsProcessed)
                            .andThen(Single.just(currentItemsProcessedDelta))
                    }
            }
    }

    /**
     * Emits the current pending count with its change since the last stored count, and stores the current count.
     */
    private fun getAndUpdatePendingQueue(): Single<PendingItemsQueueInfo> {
        // The pending value is countAllFailed, the same count completeBatch reports. For example,
        // stored 12 and current 9 gives count 9 and delta -3, and 9 is stored.
        return repository.countAllFailed()
            .flatMap { currentPendingItemsInQueue ->
                store.getLastPendingItemsCount().defaultIfEmpty(0)
                    .map { lastStoredPendingItemsInQueue ->
                        PendingItemsQueueInfo(
                            currentPendingItemsInQueue,
                            currentPendingItemsInQueue - lastStoredPendingItemsInQueue
                        )
                    }
                    .flatMap { currentPendingItemsQueueInfo ->
                        store.setLastPendingItemsCount(currentPendingItemsInQueue)
                            .andThen(Single.just(currentPendingItemsQueueInfo))
                    }
            }
    }

    override fun checkBatch(): Completable {
        return shouldPerformBatchTaggingChecks()
            .flatMapCompletable { taggingCheckAvailable ->
                if (taggingCheckAvailable) {
                    Logger.info("ClientBatchTaggingMonitor") { "Performing batch tagging checks" }
                    // Any error from the checks is wrapped in ClientBatchTaggingInternalError,
                    // reported and swallowed. The check time is then still saved, so a failing
                    // check does not run again until a day later. Errors from the gate or from
                    // saving propagate.
                    checkClientBatchTagging()
                        .onErrorComplete { error ->
                            val internalError = ClientBatchTaggingInternalError(error)
                            Logger.errorWith("ClientBatchTaggingMonitor") { internalError.message }
                            analytics.onFailure(internalError)
                            true
                        }
                        .andThen(saveCheckTime())
                } else {
                    Logger.info("ClientBatchTaggingMonitor") { "No need to perform batch tagging checks" }
                    Completable.complete()
                }
            }
    }

    /**
     * Checks are due when no check time is stored or at least a day has passed since the last one.
     */
    private fun shouldPerformBatchTaggingChecks(): Single<Boolean> {
        // The comparison is inclusive. For example, with the last check at T, T plus 23 hours
        // gives false and T plus 24 hours gives true. An empty store gives true.
        return store.getLastBatchTaggingCheckTimestamp()
            .map { lastBatchTaggingCheckTime ->
                isElapsed(now(), dayMillis, lastBatchTaggingCheckTime)
            }
            .defaultIfEmpty(true)
    }

    private fun isFirstBatchTaggingCheck(): Single<Boolean> {
        // True when no positive check timestamp is stored, including when a non-positive value is
        // stored.
        return store.getLastBatchTaggingCheckTimestamp().filter { it > 0 }.isEmpty()
    }

    private fun checkClientBatchTagging(): Completable {
        return checkClientBatchTaggingExecution().andThen(checkClientBatchTaggingProcessingStatus())
    }

    private fun saveCheckTime(): Completable {
        return store.setLastBatchTaggingCheckTimestamp(now())
    }

    /**
     * Forwards the error to the callback without logging. completeBatch also routes its swallowed
     * errors here.
     */
    override fun failBatch(error: Throwable) {
        analytics.onFailure(error)
    }

    /**
     * Delegates to the status store, which holds every timestamp and count that the checks compare
     * against.
     */
    override fun reset(): Completable {
        return store.reset()
    }

    /**
     * Outcome of comparing pending and processed counts; only Slow and Blocked lead to a failure
     * report.
     */
    private enum class ProcessingStatus {
        Ok,
        Slow,
        Blocked
    }

    private fun isElapsed(
        now: Long,
        elapsed: Long,
        timeAgo: Long
    ): Boolean {
        // Because the boundary is inclusive, exactly elapsed milliseconds after timeAgo already
        // counts as elapsed.
        return now >= (timeAgo + elapsed)
    }

    private fun now(): Long {
        // Every timestamp stored or compared here comes from this supplier, so all of them share
        // one clock.
        return currentTimeProvider.get()
    }

    /**
     * Holds the current pending count and its change since the stored count; a negative delta
     * means the queue shrank.
     */
    private data class PendingItemsQueueInfo(val count: Int, val delta: Int) {
        fun hasNegativeDelta(): Boolean {
            return delta < 0
        }

        fun isEmpty(): Boolean {
            return count == 0
        }
    }
}

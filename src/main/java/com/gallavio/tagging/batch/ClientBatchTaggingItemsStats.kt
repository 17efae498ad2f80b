package com.gallavio.tagging.batch

import com.gallavio.client.controller.Controller
import com.gallavio.util.Logger

/**
 * Synchronous implementation of client batch tagging stats
 */
class ClientBatchTaggingItemsStats(private val repositoryWrapper: TaggingItemsQueue) {

    /**
     * Resolved on the first stat read, not at construction.
     */
    private val metadata by lazy {
        Controller.getInstance().taskQueue
            .getSourceById(2048)
            .table
    }

    /**
     * The number of pending items as reported by the queue, or -1 on failure
     */
    fun getPendingCount(): Int? = try {
        // Blocks the calling thread until the queue answers.
        repositoryWrapper.countAllFailed().blockingGet()
    } catch (e: Throwable) {
        Logger.errorWithCause(TAG, { "Failed to read client tagging stats" }, e)
        -1
    }

    /**
     * the count of items that cannot be retried for tagging anymore by this batch tagging process because
     * they exceeded the max number of allowed failures
     */
    fun getMaxFailuresCount(): Int? = try {
        metadata.open()
        // The cursor is closed by use. A null cursor makes the result null rather than -1.
        metadata.searchRecords(
            arrayOf("id"),
            null,
            "client_tagging_failures_count >= ?",
            arrayOf("5"),
            null,
            null,
            null,
            null,
            null,
            false
        )?.use { it.count }
    } catch (e: Throwable) {
        // Any failure, including one from open, is logged and reported as -1.
        Logger.errorWithCause(TAG, { "Failed to read client tagging stats" }, e)
        -1
    }

    /**
     * The number of processed items
     */
    fun getProcessedCount(): Int? = try {
        metadata.open()
        metadata.searchRecords(
            arrayOf("id"),
            null,
            "client_tagging_processed = ?",
            arrayOf("1"),
            null,
            null,
            null,
            null,
            null,
            false
        )?.use { it.count }
    } catch (e: Throwable) {
        Logger.errorWithCause(TAG, { "Failed to read client tagging stats" }, e)
        -1
    }

    /**
     * The number of items that can be retried for tagging
     */
    fun getRetryableCount(): Int? = try {
        metadata.open()
        // A NULL processed flag counts as unprocessed. Items with zero failures are excluded, so
        // only items that failed at least once are counted.
        metadata.searchRecords(
            arrayOf("id"),
            null,
            "client_tagging_failures_count > ? AND client_tagging_failures_count < ? AND (client_tagging_processed IS NULL OR client_tagging_processed = ?)",
            arrayOf("0", "5", "0"),
            null,
            null,
            null,
            null,
            null,
            false
        )?.use { it.count }
    } catch (e: Throwable) {
        Logger.errorWithCause(TAG, { "Failed to read client tagging stats" }, e)
        -1
    }

    companion object {
        private const val TAG = "ClientBatchTaggingItemsStats"
    }
}

/*
 * Keeps batch tagging progress in two extra columns of the metadata table: a processed flag and a
 * failures count. Pending items are pictures whose owner is null or the supplied owner, with
 * upload_content_status 2, processed unset or 0, and failures below a caller limit; the retry
 * variants add a lower bound on upload date. Queries return newest uploads first and are mapped to
 * SyveBexItem from the id, guid and failures columns in that order. Saving marks items processed
 * and resets failures, while marking a failure increments the stored count. Each path opens the
 * table first, and the work runs only when the returned Rx type is subscribed.
 */
package com.gallavio.tagging.batch

import androidx.core.util.Supplier
import app.syvebex.SyveBexItem
import com.gallavio.client.storage.Cursor2
import com.gallavio.client.storage.Table
import com.gallavio.util.Logger
import com.gallavio.util.getLongColumn
import com.gallavio.util.putLongColumn
import com.gallavio.util.rx.RxCursor
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import app.mediametadata.MediaMetadataUtils

/**
 * An implementation of [TaggingItemsRepository] that deals with metadata table and the
 * extra columns that keep track of client tagging processing
 */
internal class ClientBatchTaggingItemsRepositoryFromMetadata(
    private val metadata: Table,
    private val ownerSupplier: Supplier<String>
) : TaggingItemsRepository {


    /**
     * Builds one record per item, collects them all, then writes them in a single applyBatch; an
     * empty list still reaches applyBatch with no changes. Nothing is written until the
     * Completable is subscribed, because the database work sits inside fromAction.
     */
    override fun saveItems(items: List<SyveBexItem>): Completable = Observable
        .fromIterable(items)
        .map { item ->
            metadata.newRecordWithId(item.localId).apply {
                // Processed = 1 removes the item from every pending and retry selection, which
                // only accept a null or 0 flag.
                putLongColumn(CLIENT_TAGGING_PROCESSED_COLUMN_NAME, 1)
                putLongColumn(CLIENT_TAGGING_FAILURES_COUNT_COLUMN_NAME, 0)
            }
        }
        .map { record -> metadata.TableChange(1, record) }
        .toList()
        .flatMapCompletable { records ->
            Completable.fromAction {
                Logger.debugWith(TAG) {
                    "Setting items as processed"
                }
                // Opened right before the batch, so the table is ready at subscription time rather
                // than when saveItems was called.
                metadata.open()
                metadata.applyBatch(records)
            }
        }

    /**
     * Counts rows whose processed flag is 1 by fetching only ids and taking the cursor's count;
     * use closes the cursor, and a null cursor becomes a ClientBatchTaggingException.
     */
    private fun countProcessedItems(): Int = metadata
        .apply { metadata.open() }
        .searchRecords(
            arrayOf("id"),
            null,
            "$CLIENT_TAGGING_PROCESSED_COLUMN_NAME = ?",
            arrayOf("1"),
            null,
            null,
            null,
            null,
            null,
            false
        )?.use(Cursor2::getCount)
        ?: throw ClientBatchTaggingException("Failed to query metadata table: result is null")

    /**
     * Runs the processed-row count lazily on subscription; an exception from the query surfaces as
     * the Single's error.
     */
    override fun countPendingItems(): Single<Int> = Single.fromCallable {
        countProcessedItems()
    }

    override fun markItemFailed(
        item: SyveBexItem,
        error: Throwable
    ): Completable = Completable.fromAction {
        recordFailure(item)
    }

    /**
     * Read-modify-write of the failures count: a count of 2, whether carried on the item or read
     * from the table, is written back as 3 through updateRecord. Once the count reaches the
     * caller's maxFailuresCount the item drops out of the pending selection.
     */
    private fun recordFailure(item: SyveBexItem) {
        metadata.open()
        val currentFailuresCount = readFailuresCount(item)
        Logger.debugWith(TAG) {
            "Current tagging failures count = $currentFailuresCount"
        }
        val record = metadata
            .newRecordWithId(item.localId)
            .apply {
                putLongColumn(
                    CLIENT_TAGGING_FAILURES_COUNT_COLUMN_NAME,
                    currentFailuresCount + 1
                )
            }
        metadata.updateRecord(record)
    }

    private fun readFailuresCount(item: SyveBexItem): Long {
        val source = item.currentFailuresCount
            // if the source contains this information return it
            ?: MediaMetadataUtils
                // otherwise query for it from the metadata table
                .findItemByKey(item.localId, metadata)
                // and read the column
                ?.getLongColumn(CLIENT_TAGGING_FAILURES_COUNT_COLUMN_NAME)
            // if even the database doesn't know the answer - it will be zero
            ?: 0L

        return source
    }

    /**
     * Queries pending items capped at limit, then maps each cursor row by position: 0 is id, 1 is
     * guid parsed to Long, and 2 is the failures count. A non-numeric guid makes toLong throw,
     * which fails the whole Single.
     */
    override fun getNextItems(
        limit: Int,
        maxFailuresCount: Int
    ): Single<List<SyveBexItem>> = Single
        .fromCallable {
            queryPendingItems(maxFailuresCount, limit)
        }
        .flatMap { items ->
            RxCursor.toObservable(items)
                .map { tuple ->
                    SyveBexItem(
                        localId = tuple.getLongField(0).toLong(),
                        remoteId = tuple.getStringField(1).toLong(),
                        currentFailuresCount = tuple.getLongField(2)
                    )
                }
                .toList()
        }

    private fun queryPendingItems(
        maxFailuresCount: Int,
        limit: Int
    ): Cursor2 {
        // This order fixes the cursor positions 0, 1 and 2 that getNextItems reads, so the two
        // must change together.
        val sql = arrayOf(
            "id",
            "guid",
            CLIENT_TAGGING_FAILURES_COUNT_COLUMN_NAME
        )

        val selection = pendingItemsSelection()
        val selectionArgs = pendingItemsArgs(maxFailuresCount)
        val sortOrder = pendingItemsOrder()

        return metadata
            .apply { metadata.open() }
            .searchRecords(
                sql,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null,
                sortOrder,
                limit.toString(),
                false
            )
            ?: throw ClientBatchTaggingException("Failed to query metadata table: result is null")
    }

    /**
     * Same row mapping as getNextItems, but limited to pending items whose uploaded value is
     * strictly greater than uploadDateConstraint.
     */
    override fun getItemsForRetry(
        limit: Int,
        maxFailuresCount: Int,
        uploadDateConstraint: Long
    ): Single<List<SyveBexItem>> = Single
        .fromCallable {
            queryItemsUploadedAfter(
                maxFailuresCount = maxFailuresCount,
                dateConstraint = uploadDateConstraint,
                limit = limit
            )
        }
        .flatMap { items ->
            RxCursor.toObservable(items)
                .map { tuple ->
                    SyveBexItem(
                        localId = tuple.getLongField(0).toLong(),
                        remoteId = tuple.getStringField(1).toLong(),
                        currentFailuresCount = tuple.getLongField(2)
                    )
                }
                .toList()
        }

    override fun countRetryItems(
        maxFailuresCount: Int,
        uploadDateConstraint: Long
    ): Single<Int> = Single.fromCallable {
        countItemsUploadedAfter(maxFailuresCount, uploadDateConstraint)
    }

    /**
     * Counts rows that match the pending selection with failures below maxFailuresCount, through
     * the private overload, not the processed-flag count used by the no-argument
     * countPendingItems.
     */
    override fun countFailedItems(maxFailuresCount: Int): Single<Int> = Single.fromCallable {
        countPendingItems(maxFailuresCount)
    }

    private fun queryItemsUploadedAfter(
        maxFailuresCount: Int,
        dateConstraint: Long,
        limit: Int
    ): Cursor2 {
        // This order fixes the cursor positions read by getItemsForRetry.
        val sql = arrayOf(
            "id",
            "guid",
            CLIENT_TAGGING_FAILURES_COUNT_COLUMN_NAME
        )

        val selection = pendingItemsSelectionAfter()
        val selectionArgs = pendingItemsArgsAfter(
            maxFailuresCount = maxFailuresCount,
            dateConstraint = dateConstraint
        )
        val sortOrder = pendingItemsOrder()

        return metadata
            .apply { metadata.open() }
            .searchRecords(
                sql,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null,
                sortOrder,
                limit.toString(),
                false
            )
            ?: throw ClientBatchTaggingException("Failed to query metadata table: result is null")
    }

    private fun countItemsUploadedAfter(
        maxFailuresCount: Int,
        dateConstraint: Long,
    ): Int {
        val sql = arrayOf(
            "id"
        )

        val selection = pendingItemsSelectionAfter()
        val selectionArgs = pendingItemsArgsAfter(
            maxFailuresCount = maxFailuresCount,
            dateConstraint = dateConstraint
        )

        // Same filter as queryItemsUploadedAfter but without ordering or limit, so the count
        // covers every match.
        return metadata
            .apply { metadata.open() }
            .searchRecords(
                sql,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null,
                null,
                null,
                false
            )
            ?.use(Cursor2::getCount)
            ?: throw ClientBatchTaggingException("Failed to query metadata table: result is null")
    }

    private fun countPendingItems(maxFailuresCount: Int): Int {
        val sql = arrayOf(
            "id"
        )

        val selection = pendingItemsSelection()
        val selectionArgs = pendingItemsArgs(maxFailuresCount)

        return metadata
            .apply { metadata.open() }
            .searchRecords(
                sql,
                null,
                selection,
                selectionArgs,
                null,
                null,
                null,
                null,
                null,
                false
            )
            ?.use(Cursor2::getCount)
            ?: throw ClientBatchTaggingException("Failed to query metadata table: result is null")
    }

    /**
     * Placeholders bind in order to pendingItemsArgs: media type, owner, upload status, processed
     * flag, failure limit. For example, with maxFailuresCount 3, an item whose failures count is
     * null, 0, 1 or 2 qualifies and one with 3 does not; a null processed flag counts as
     * unprocessed.
     */
    private fun pendingItemsSelection(): String = "" +
        "media_type = ? AND " +
        "(owner IS NULL OR owner = ? ) AND " +
        "upload_content_status = ? AND " +
        "($CLIENT_TAGGING_PROCESSED_COLUMN_NAME IS NULL OR $CLIENT_TAGGING_PROCESSED_COLUMN_NAME = ?)" +
        " AND ($CLIENT_TAGGING_FAILURES_COUNT_COLUMN_NAME IS NULL OR $CLIENT_TAGGING_FAILURES_COUNT_COLUMN_NAME < ?)"

    /**
     * Values line up one-to-one with the ? marks in pendingItemsSelection; the owner is read from
     * the supplier on every call, so a changed owner applies to the next query.
     */
    private fun pendingItemsArgs(maxFailuresCount: Int): Array<String> = arrayOf(
        "picture",
        ownerSupplier.get(),
        "2",
        "0",
        maxFailuresCount.toString(),
    )

    /**
     * Extends the pendingItemsArgs values with the date bound, which must stay last to match the
     * trailing uploaded > ? in pendingItemsSelectionAfter.
     */
    private fun pendingItemsArgsAfter(
        maxFailuresCount: Int,
        dateConstraint: Long
    ): Array<String> = arrayOf(
        "picture",
        ownerSupplier.get(),
        "2",
        "0",
        maxFailuresCount.toString(),
        dateConstraint.toString()
    )

    private fun pendingItemsSelectionAfter(): String = "" +
        "media_type = ? AND " +
        "(owner IS NULL OR owner = ? ) AND " +
        "upload_content_status = ? AND " +
        "($CLIENT_TAGGING_PROCESSED_COLUMN_NAME IS NULL OR $CLIENT_TAGGING_PROCESSED_COLUMN_NAME = ?)" +
        " AND ($CLIENT_TAGGING_FAILURES_COUNT_COLUMN_NAME IS NULL OR $CLIENT_TAGGING_FAILURES_COUNT_COLUMN_NAME < ?)" +
        " AND uploaded > ?"

    /**
     * Newest uploads come first, so a limited query picks the most recently uploaded items.
     */
    private fun pendingItemsOrder(): String = "uploaded DESC"


    /**
     * Column names shared by the writes and by every selection string, so they stay in step.
     */
    private companion object {
        private const val TAG = "ClientBatchTaggingItemsRepositoryFromMetadata"
        private const val CLIENT_TAGGING_PROCESSED_COLUMN_NAME = "client_tagging_processed"
        private const val CLIENT_TAGGING_FAILURES_COUNT_COLUMN_NAME = "client_tagging_failures_count"
    }
}

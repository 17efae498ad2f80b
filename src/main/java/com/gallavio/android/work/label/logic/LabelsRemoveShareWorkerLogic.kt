/*
 * Removes sharing from a list of labels on the server in batches. For each batch the server
 * accepts, it clears the share fields of those labels in the local table. doWork drops ids whose
 * local label has the SHARED origin and groups the rest into chunks of at most
 * maxLabelsIdsPerRequest. It sends one removal request per chunk and folds the per-chunk outcomes
 * into a single WorkManager result. Full success posts a label change message on the bus, and any
 * failed chunk posts a permanent error notification.
 */
package com.gallavio.android.work.label.logic

import androidx.work.ListenableWorker.Result
import app.bus.Bus
import app.display.ScreenNavigator
import app.label.LabelRepository
import app.localization.MessageResolver
import app.mediametadata.MediaMetadataUtils
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.services.ExternalServiceHandler
import com.gallavio.client.source.Label
import com.gallavio.client.source.Labels
import com.gallavio.client.storage.Record
import com.gallavio.client.storage.Table
import com.gallavio.util.AppLogger
import com.gallavio.util.StringUtil
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.io.IOException

/**
 * Removes the share of the labels with the input [labelsIds].
 * All the given labels must have a valid [Labels.Origin].
 *
 */
class LabelsRemoveShareWorkerLogic(private val labelsIds: List<Long>,
                                   private val labelsLocalRepository: LabelsLocalRepository,
                                   private val labelClient: LabelRepository,
                                   private val localization: MessageResolver,
                                   private val displayManager: ScreenNavigator,
                                   private val maxLabelsIdsPerRequest: Int) {
    companion object

    /**
     * getLabel returns null for an id with no local label in TableLabelsRepository. Such ids are
     * left out of the request's GUID list, but they still reach clearShare after a successful
     * chunk.
     */
    interface LabelsLocalRepository {
        fun getLabel(labelId: Long): Label?
        fun clearShare(labelId: Long)
    }

    /**
     * error is null on success. On failure it records whether the chunk failed with an IOException
     * or with any other error.
     */
    private data class RemoveShareResult(val success: Boolean, val error: ErrorType? = null)

    private enum class ErrorType {
        Generic,
        Network
    }

    fun doWork(): Single<Result> {
        // With 7 remaining ids and a limit of 3, buffer emits chunks of 3, 3 and 1, and each chunk
        // is sent as its own request. buffer only accepts a positive limit.
        return Observable.fromIterable(labelsIds)
            .filter { labelId -> Labels.Origin.from(labelsLocalRepository.getLabel(labelId)?.origin) != Labels.Origin.SHARED }
            .buffer(maxLabelsIdsPerRequest)
            .doOnSubscribe { showRemoveToast() }
            .flatMapSingle { ids -> removeShare(ids) }
            .toList()
            .map { results ->
                val allSuccess = results.all { it.success }
                // If every id was filtered out, results is empty and all() returns true. The work
                // then succeeds and posts the change message without sending any request.
                handleRemoveOutcome(allSuccess)
                if (allSuccess) {
                    Result.success()
                } else {
                    Result.failure()
                }
            }
    }

    /**
     * A failure from removeLabelsShare becomes a failed result rather than an error, so one bad
     * chunk does not stop the others. An empty Maybe also counts as a generic failure. Exceptions
     * thrown while looking up labels or building the GUID list are outside onErrorReturn, so they
     * fail the whole Single returned by doWork.
     */
    private fun removeShare(ids: List<Long>)
            : Single<RemoveShareResult> = Maybe.just(ids)
        .flatMap { idsChunk ->
            // get all the labels we want to remove the share
            val labels = idsChunk.flatMap { labelId -> labelsLocalRepository.getLabel(labelId)?.let { listOf(it) } ?: emptyList() }
            // extract their GUIDs
            val labelsGuids = labels.map { it.guid.toLong() }
            // and remove the share, using the guids
            labelClient.removeLabelsShare(labelsGuids)
                .andThen(Maybe.just(RemoveShareResult(true, null)))
                .onErrorReturn { error ->
                    RemoveShareResult(
                        success = false,
                        error = if (error is IOException) {
                            ErrorType.Network
                        } else {
                            ErrorType.Generic
                        }
                    )
                }
    }.defaultIfEmpty(RemoveShareResult(false, ErrorType.Generic))
        .doOnSuccess { removeShareResult -> clearLocalShare(removeShareResult, ids) }

    /**
     * Runs only after a successful chunk, and clears every id in that chunk, including ids whose
     * label was not found locally.
     */
    private fun clearLocalShare(result: RemoveShareResult, labelIds: List<Long>) {
        if (result.success) {
            labelIds.forEach {
                labelsLocalRepository.clearShare(it)
            }
        }
    }

    private fun handleRemoveOutcome(allLabelsWereDeleted: Boolean) {
        if (!allLabelsWereDeleted) {
            showRemoveFailedNotification()
        } else {
            val message = ExternalServiceHandler.LabelChangeMessage(true)
            Bus.post(message)
        }
    }

    /**
     * The count used to pick the plural form is the size of the full input, including ids that are
     * filtered out later.
     */
    private fun showRemoveToast() {
        displayManager.showMessage(
            this.localization.getQuantityString("remove_share_labels_toast", labelsIds.size)
        )
    }

    /**
     * The detail text is always the generic-error string, whatever ErrorType the failed chunks
     * recorded.
     */
    private fun showRemoveFailedNotification() {
        val notificationDetail = localization.getString("share_remove_failed_notification_detail_generic_error")
        var messageDetails = localization.getString("share_remove_label_failed_notification_detailed_message")
        messageDetails = StringUtil.replaceAllOccurrences(messageDetails, "\${ERROR_DETAIL}", notificationDetail)
        ErrorNotification.create(
            localization.getString("notification_action_external_service_remove_label"),
            messageDetails,
            ErrorNotification.PersistenceType.PERMANENT
        ).post()
    }

    class TableLabelsRepository(private val table: Table): LabelsLocalRepository {
        private fun createErrorMessageGenerator(labelId: Long) = { "Failed to update local label with id: $labelId" }

        override fun getLabel(labelId: Long): Label? {
            val item = MediaMetadataUtils.findItemByKey(labelId, table)
            return item?.let { Labels.toLabel(it) }
        }

        /**
         * Writes a record for this id with set_id set to -1 and collaborative set to 0. Exceptions
         * are logged with the label id and swallowed, so a failed local update never changes the
         * work result.
         */
        override fun clearShare(labelId: Long) {
            try {
                table.open()
                val record: Record = table.newRecordWithId(labelId)

                val setIdPosition: Int = record.getFieldIndex("set_id")
                record.setLong(setIdPosition, -1L)

                val collaborativePosition: Int = record.getFieldIndex("collaborative")
                record.setLong(collaborativePosition, 0L)

                table.updateRecord(record)
            } catch (e: Exception) {
                AppLogger.errorWithCause(
                    "LabelsRemoveShareWorkerLogic",
                    createErrorMessageGenerator(labelId),
                    e
                )
            }
        }
    }
}

/*
 * Runs one attempt of a background job that puts local media items into a label, both on the
 * server and in the local tables. doWork picks the path from whether the label has a server guid
 * yet. A new label is saved remotely with its items and then inserted locally with its
 * memberships. An existing label gets an add-item request and then local membership rows. doWork
 * turns I/O errors into retries, caps them by runAttemptCount, and posts a permanent error
 * notification when the final result is failure. The local insert sets label.id, which the
 * membership rows and the item count update then use, so it must come first.
 */
package com.gallavio.android.work.label.logic

import androidx.work.ListenableWorker.Result
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.source.Label
import com.gallavio.client.source.Labels
import com.gallavio.client.storage.Table
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.AppLogger
import com.gallavio.util.StringUtil
import app.display.ScreenNavigator
import json.JsonArray
import json.JsonObject
import app.mediametadata.MediaMetadataUtils
import app.localization.MessageResolver
import app.sapi.SapiError
import java.io.IOException
import java.util.Vector

/**
 * refreshableTag picks the localized string variants used in notifications, and
 * refreshableLabelType is stored as the type of a newly inserted label.
 */
class LabelAddItemsWorkerLogic(
    private val label: Label,
    private val itemsIds: List<Long>,
    private val labels: Labels,
    private val metadataTable: Table,
    private val runAttemptCount: Int,
    private val sapiHandler: SapiHandler,
    private val refreshableTag: String,
    private val refreshableLabelType: String,
    private val localization: MessageResolver,
    private val displayManager: ScreenNavigator,
) {

    /**
     * Evaluated on first use at the start of doWork and then cached. So even after
     * createLabelWithItems assigns label.guid, a later failure still takes the new-label
     * notification branch.
     */
    private val isNewLabel by lazy { label.guid == null }
    private val labelsTable by lazy { labels.table }
    private val labelsMemberShipTable by lazy { labels.itemLabelTable }

    companion object

    /**
     * Thrown only for server error LAB-1017, so that doWork can show the not-collaborative
     * message.
     */
    private class LabelNotCollaborativeException : Exception()

    /**
     * Example: an IOException with runAttemptCount 3 returns retry with no notification. The same
     * error with runAttemptCount 5 becomes failure and posts the notification with the network
     * error detail.
     */
    fun doWork(): Result {
        var networkError = false

        return try {
            if (isNewLabel) {
                createLabelWithItems()
            } else {
                addItemsToServerLabel()
            }
        } catch (e: Exception) {
            when (e) {
                is LabelNotCollaborativeException -> {
                    // The message is pluralized by the item count and chosen per label type.
                    // Because the result is failure, notifyFailure below also posts the generic
                    // notification.
                    val msg = localization.getQuantityStringWithSuffix(
                        "add_to_label_error_not_collaborative",
                        label.labelType, itemsIds.size
                    )
                    displayManager.showMessage(msg)
                    Result.failure()
                }

                is IOException -> {
                    networkError = true
                    Result.retry()
                }

                else -> Result.failure()
            }
        }.let { result ->
            val willRetry = Result.retry() == result && runAttemptCount < 5
            if (!willRetry) {
                val failVal = when (result) {
                    // A retry that has used up its attempts is reported as failure, so the
                    // notification is posted and the work is not rescheduled.
                    Result.retry() -> Result.failure()
                    else -> result
                }
                notifyFailure(failVal, networkError)
                failVal
            } else {
                result
            }
        }
    }

    private fun notifyFailure(result: Result, networkError: Boolean) {
        // Success posts nothing.
        if (Result.failure() != result) {
            return
        }

        if (isNewLabel) {
            showNewLabelFailedNotification(networkError)
        } else {
            showAddFailedNotification(networkError)
        }
    }

    private fun createLabelWithItems(): Result {
        AppLogger.info(TAG, ::newLabelMessage)
        // The body is {"data": {"name": ..., "items": [guids]}}. Items are sent by guid, looked up
        // from their local ids in the metadata table.
        val requestObject = JsonObject()
        val dataObject = JsonObject().apply {
            put("name", label.name)
            put(
                "items", JsonArray().apply {
                    MediaMetadataUtils.getGuidsByIdList(itemsIds, metadataTable).forEach { add(it) }
                }
            )
        }
        requestObject.put("data", dataObject)

        val sapiResponse = sapiHandler.query(
            "label", "save", null, null, requestObject, "POST"
        )

        // A null response or one without a data field fails without retry. Only a thrown
        // IOException leads to retry.
        return if (sapiResponse != null && sapiResponse.has("data")) {
            val dataResponse = sapiResponse.getJSONObject("data")
            val remoteGuid = dataResponse.getString("labelid")
            val coverId = dataResponse.getLong("coverid")
            val creationDate = dataResponse.getLong("date")

            if (remoteGuid != null) {
                label.guid = remoteGuid

                // A cover id of 0 leaves the label's current cover id as it is.
                if (coverId != 0L) {
                    label.coverId = coverId
                }

                // If a label with this guid is already stored locally, no local row or memberships
                // are written, but the result is still success.
                if (!labelExistsLocally(label)) {
                    insertLocalLabel(creationDate)
                    addItemsLocally()
                    markLabelUpdated()
                }
                Result.success()
            } else {
                Result.failure()
            }
        } else {
            Result.failure()
        }
    }

    private fun addItemsToServerLabel(): Result {
        val requestObject = JsonObject()

        val dataObject = JsonObject().apply {
            put("labelid", label.guid)

            put(
                "items", JsonArray().apply {
                    MediaMetadataUtils
                        .getGuidsByIdList(itemsIds, metadataTable)
                        .forEach { add(it) }
                }
            )
        }

        requestObject.put("data", dataObject)
        val sapiResponse = sapiHandler.query(
            "label", "add-item", null, null,
            requestObject, "POST"
        )

        // An explicit "error" field or a null response is treated as failure.
        return if (sapiResponse != null && sapiResponse.has("error")) {
            // LAB-1017 becomes an exception so doWork can show its specific message. Any other
            // error code fails with no local changes.
            val error = SapiError.fromResponse(sapiResponse)
            if (error.code == "LAB-1017") {
                throw LabelNotCollaborativeException()
            } else if (error.code == "LAB-1008") {
                // Assumed to be a geolocalized label: the error is ignored and the items are added locally
                AppLogger.info(TAG, ::geolocalizedLabelMessage)
                finishSuccessfully()
            } else {
                Result.failure()
            }
        } else if (sapiResponse != null) {
            // A response with no error field counts as success, and the items are then added
            // locally.
            finishSuccessfully()
        } else {
            Result.failure()
        }
    }

    /**
     * Runs only after the server accepted the request, so local tables follow the server.
     */
    private fun finishSuccessfully(): Result {
        addItemsLocally()
        markLabelUpdated()

        return Result.success()
    }


    /**
     * creationDate is the server's date, and null falls back to the device clock. The new row
     * starts with dirty, synchronized, deleted and suggested all 0 and set_id -1.
     */
    private fun insertLocalLabel(creationDate: Long?) {
        AppLogger.debug(TAG, ::insertLabelMessage)
        try {
            labelsTable.open()
            val record = labelsTable.newRecord()
            record.setString(record.indexOf("name"), label.name)
            record.setString(record.indexOf("guid"), label.guid)
            record.setLong(record.indexOf("set_id"), -1L)
            record.setLong(record.indexOf("cover_id"), label.coverId)
            val lastUpdated = creationDate ?: System.currentTimeMillis()
            record.setLong(record.indexOf("last_updated"), lastUpdated)

            if (label.origin != null) {
                record.setString(record.indexOf("origin"), label.origin)
            } else {
                record.setString(record.indexOf("origin"), Labels.Origin.DEFAULT.toString())
            }

            record.setLong(record.indexOf("dirty"), 0L)
            record.setLong(record.indexOf("synchronized"), 0L)
            record.setLong(record.indexOf("deleted"), 0L)
            record.setLong(record.indexOf("suggested"), 0L)
            record.setString(record.indexOf("type"), refreshableLabelType)
            labelsTable.insertRecord(record)

            // If the insert throws, the error is logged and the work fails; it is not retried,
            // since a retry would save the label on the server again.
            label.id = record.key as Long
        } catch (e: Exception) {
            AppLogger.errorWithCause(TAG, ::insertFailedMessage, e)
            // Wrapping the error in IllegalStateException keeps it out of the IOException branch
            // of doWork, so the work ends as failure.
            throw IllegalStateException(e)
        }
    }

    private fun labelExistsLocally(label: Label): Boolean {
        // A blank guid can't match any stored row, so the label counts as absent.
        return if (!StringUtil.isNotBlank(label.guid)) {
            false
        } else {
            val result = MediaMetadataUtils.findFirstItemByColumn("guid", label.guid, labelsTable)
            result != null
        }
    }

    /**
     * All memberships are collected and applied in one batch. Items whose guid can't be found are
     * logged and skipped. Any exception is logged and swallowed, so the job still reports success
     * without those memberships.
     */
    private fun addItemsLocally() {
        AppLogger.info(TAG) { localAddMessage(label) }
        val membershipOperations = Vector<Table.TableChange>()
        try {
            labelsMemberShipTable.open()

            for (itemId in itemsIds) {
                val guid = MediaMetadataUtils.getGuidById(itemId, metadataTable)

                if (guid != null) {
                    addMembership(guid, label.id, labelsMemberShipTable, membershipOperations)
                } else {
                    AppLogger.errorWith(TAG, ::missingGuidMessage)
                }
            }

            labelsMemberShipTable.applyBatchVector(membershipOperations)

        } catch (e: Exception) {
            AppLogger.errorWithCause(TAG, ::membershipFailureMessage, e)
        }
    }

    private fun addMembership(
        itemGuid: String, label_id: Long, membershipTable: Table,
        membershipOperations: Vector<Table.TableChange>,
    ) {
        AppLogger.debug(TAG) { membershipMessage(itemGuid, label_id) }
        val newRecord = membershipTable.newRecord()
        newRecord.setLong(newRecord.indexOf("label_id"), label_id)
        newRecord.setString(newRecord.indexOf("item_guid"), itemGuid)
        val operation = membershipTable.TableChange(0, newRecord)
        membershipOperations.add(operation)
    }

    /**
     * Fills ${LABEL_NAME} and then ${ERROR_DETAIL} in the localized template chosen by
     * refreshableTag.
     */
    private fun showAddFailedNotification(networkError: Boolean) {
        val details = StringUtil.replaceAllOccurrences(
            StringUtil.replaceAllOccurrences(
                localization.getStringForSuffix("add_to_label_failed_notification_details", refreshableTag),
                "\${LABEL_NAME}", label.name
            ),
            "\${ERROR_DETAIL}", getErrorDetail(networkError)
        )

        ErrorNotification.create(
            localization.getStringForSuffix("notification_action_add_to_label", refreshableTag),
            details,
            ErrorNotification.PersistenceType.PERMANENT
        ).post()
    }

    private fun showNewLabelFailedNotification(networkError: Boolean) {
        val details = StringUtil.replaceAllOccurrences(
            localization.getStringForSuffix("new_label_failed_notification_details", refreshableTag),
            "\${ERROR_DETAIL}", getErrorDetail(networkError)
        )

        ErrorNotification.create(
            localization.getStringForSuffix("notification_action_new_label", refreshableTag),
            details,
            ErrorNotification.PersistenceType.PERMANENT
        ).post()
    }

    /**
     * networkError is true only when an IOException ended the work.
     */
    private fun getErrorDetail(networkError: Boolean): String {
        return if (networkError) {
            localization.getString("add_to_label_failed_notification_detail_network_error")
        } else {
            localization.getString("add_to_label_failed_notification_detail_generic_error")
        }
    }

    /**
     * Uses label.id, which for a new label is set by insertLocalLabel.
     */
    private fun markLabelUpdated() {
        labels.updateItemCount(label.id)
    }


}

/**
 * File-private, so it does not clash with the TAG in the remove-items logic.
 */
private const val TAG = "LabelAddItemsWorkerLogic"

@Suppress("SpellCheckingInspection")
private fun newLabelMessage() = "Adding items to a new label"

private fun geolocalizedLabelMessage() = "Ignoring 'Cannot modify label' error, assuming this is a geolocalized label"

private fun insertLabelMessage() = "Adding new local label"

private fun insertFailedMessage() = "Failed add new label"

private fun membershipMessage(itemGuid: String, label_id: Long) = "Creating new membership operation: $itemGuid,$label_id"

@Suppress("SpellCheckingInspection")
private fun localAddMessage(label: Label) = "Adding items to local label: $label"

private fun missingGuidMessage() = "Cannot add item to label membership table since the guid is null"

private fun membershipFailureMessage() = "Failed to update labelsTable membership"

/*
 * Runs one attempt of a background job that removes items, given by guid, from an existing label
 * on the server and then from the local membership table. doWork maps an IOException to retry and
 * lets retries go on while runAttemptCount is below 5. An exhausted retry, or any other failure,
 * ends as failure and posts a permanent notification. Local rows are removed and the item count
 * refreshed only after the remote call returns without an error field.
 */
package com.gallavio.android.work.label.logic

import androidx.work.ListenableWorker.Result
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.source.Label
import com.gallavio.client.source.Labels
import com.gallavio.client.storage.TableFilter
import com.gallavio.util.AppLogger
import com.gallavio.util.StringUtil
import app.localization.MessageResolver
import app.network.MediaRemoteApi
import java.io.IOException

class LabelRemoveItemsWorkerLogic(
    private val label: Label,
    private val itemsGuids: List<String>,
    private val labels: Labels,
    private val runAttemptCount: Int,
    private val labelSapiManager: MediaRemoteApi,
    private val refreshableTag: String,
    private val localization: MessageResolver,
) {

    private val labelsMemberShipTable by lazy { labels.itemLabelTable }

    companion object

    /**
     * Example: an IOException with runAttemptCount 2 returns retry silently. With runAttemptCount
     * 5 it returns failure, and the notification names a network error.
     */
    fun doWork(): Result {
        var networkError = false

        return try {
            removeItemsRemote()
        } catch (e: Exception) {
            when (e) {
                is IOException -> {
                    networkError = true
                    Result.retry()
                }

                else -> {
                    Result.failure()
                }
            }
        }.let { result ->
            val willRetry = Result.retry() == result && runAttemptCount < 5
            if (!willRetry) {
                val failVal = when (result) {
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

    private fun removeItemsRemote(): Result {
        // Unlike the add path, a null response counts as success here. Only a response holding an
        // error field fails.
        val response = labelSapiManager.fetchItems(label.guid, itemsGuids)

        return if ((response != null) && response.has("error")) {
            Result.failure()
        } else {
            removeMembership(itemsGuids)
            markLabelUpdated()
            Result.success()
        }
    }

    /**
     * For each non-blank guid, deletes the membership rows that match both that guid and label.id.
     * Exceptions are logged and swallowed, so the work still reports success.
     */
    private fun removeMembership(itemsGuids: List<String>) {
        try {
            labelsMemberShipTable.open()
            for (itemGuid in itemsGuids) {
                if (StringUtil.isNotBlank(itemGuid)) {
                    val filter = TableFilter()
                    filter.addCondition(labelsMemberShipTable.getColumnIndex("item_guid"), true, 0, itemGuid)
                    filter.addCondition(labelsMemberShipTable.getColumnIndex("label_id"), true, 0, label.id)
                    labelsMemberShipTable.deleteWhere(filter)
                }
            }
        } catch (e: Exception) {
            AppLogger.errorWithCause(TAG, ::removeMembershipMessage, e)
        }
    }

    private fun notifyFailure(result: Result, networkError: Boolean) {
        // Success shows nothing.
        if (Result.failure() != result) {
            return
        }
        showRemoveFailedNotification(networkError)
    }

    private fun showRemoveFailedNotification(networkError: Boolean) {
        val details = StringUtil.replaceAllOccurrences(
            localization.getStringForSuffix("remove_from_label_failed_notification_details", refreshableTag),
            "\${ERROR_DETAIL}", getErrorDetail(networkError)
        )

        ErrorNotification.create(
            localization.getStringForSuffix("notification_action_remove_from_label", refreshableTag),
            details,
            ErrorNotification.PersistenceType.PERMANENT
        ).post()
    }

    private fun markLabelUpdated() {
        labels.updateItemCount(label.id)
    }

    /**
     * Reuses the add-to-label detail strings for the remove notification.
     */
    private fun getErrorDetail(networkError: Boolean): String {
        return if (networkError) {
            localization.getString("add_to_label_failed_notification_detail_network_error")
        } else {
            localization.getString("add_to_label_failed_notification_detail_generic_error")
        }
    }

}

/**
 * File-private, like the TAG in the add-items logic.
 */
private const val TAG = "LabelRemoveItemsWorkerLogic"

@Suppress("SpellCheckingInspection")
private fun removeMembershipMessage() = "Failed to remove labels membership"

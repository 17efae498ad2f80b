/*
 * Renames one label on the server through the label/save API call. On a response without an error,
 * it stores the new name locally and announces the change on the bus. doWork shows a toast first
 * and turns exceptions into retry or failure. It stops retrying once runAttemptCount reaches the
 * limit, at which point a retry becomes failure. Every final failure posts a permanent error
 * notification, whose detail text depends on whether the cause was an IOException.
 */
package com.gallavio.android.work.label.logic

import androidx.work.ListenableWorker.Result
import app.bus.Bus
import app.display.ScreenNavigator
import app.localization.MessageResolver
import app.mediametadata.MediaMetadataUtils
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.source.Label
import com.gallavio.client.source.Labels
import com.gallavio.client.source.LabelsBusMessage
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.StringUtil
import com.gallavio.util.bus.BusMessage
import java.io.IOException
import json.JsonObject

/**
 * Renames the given label on the server and updates the local label.
 *
 */
class LabelRenameWorkerLogic(
    private val label: Label,
    private val labels: Labels,
    private val runAttemptCount: Int,
    private val sapiHandler: SapiHandler,
    private val refreshableTag: String,
    private val localization: MessageResolver,
    private val displayManager: ScreenNavigator
    )
{

    companion object {
        private const val MAX_RUN_ATTEMPTS = 5
    }

    fun doWork(): Result {
        var workResult: Result = Result.failure()
        // Set only for an IOException. Exhausted network retries therefore get the network detail
        // text, while an error response or any other exception gets the generic one.
        var isNetworkError = false
        try {
            // The toast is shown on every attempt, including retries, before the server has
            // confirmed anything.
            showRenameToast()
            workResult = sendRename()
        } catch (e: Exception) {
            if (e is IOException) {
                workResult = Result.retry()
                isNetworkError = true
            } else {
                workResult = Result.failure()
                isNetworkError = false
            }
        }
        (workResult == Result.retry() && runAttemptCount < MAX_RUN_ATTEMPTS).let { shouldRetry ->
            if (!shouldRetry) {
                // Once runAttemptCount reaches 5, a pending retry becomes failure here, so
                // handleFailure sees it and posts the notification.
                if (workResult == Result.retry()) workResult = Result.failure()
                handleFailure(workResult, isNetworkError)
            }
        }

        return workResult
    }

    private fun sendRename(): Result {
        // The request body has the form {data: {labelid, name}}, carrying the label's GUID rather
        // than its local id.
        val parameters = JsonObject()
        val labelJSON = JsonObject()
        val labelGuid = MediaMetadataUtils.getGuidById(label.id, labels.table)
        labelJSON.put("labelid", labelGuid)
        labelJSON.put("name", label.name)
        parameters.put("data", labelJSON)

        val response = sapiHandler.query(
            "label",
            "save",
            null,
            null,
            parameters,
            "POST"
        )

        // An error response fails without touching the local label. Anything else, including a
        // null response, renames it locally.
        return if ((response?.has("error") == true)) {
            Result.failure()
        } else {
            val dataJSON = response?.optJsonObject("data")
            // The server's date is used when the response carries a data object. Otherwise null
            // makes updateLocalLabel fall back to the current time.
            val date = if ((response != null && dataJSON != null)) {
                dataJSON.optLong("date")
            } else {
                null
            }

            updateLocalLabel(date)

            Result.success()
        }
    }

    private fun showRenameToast() {
        val msgToastId = "rename_label_toast"
        // For labels with the FACE origin, the origin is passed as an extra argument to the string
        // lookup.
        val baseMessage = if (label.origin == Labels.Origin.FACE.toString()) {
            localization.getStringWithFallback(msgToastId, refreshableTag, label.origin)
        } else {
            localization.getStringWithFallback(msgToastId, refreshableTag)
        }

        // The template's ${LABEL_NAME} placeholder is replaced with the label's new name.
        val discountedMessage =  StringUtil.replaceAllOccurrences(baseMessage, "\${LABEL_NAME}", label.name)

        displayManager.showMessage(discountedMessage)
    }

    private fun getErrorDetail(networkError: Boolean): String {
        return if (networkError) {
            localization.getString("add_to_label_failed_notification_detail_network_error")
        } else {
            localization.getString("add_to_label_failed_notification_detail_generic_error")
        }
    }

    private fun showRenameFailedNotification(networkError: Boolean) {
        var notificationText = localization.getStringForSuffix("rename_label_failed_notification_details", refreshableTag)
        // Both placeholders in the template are filled: ${LABEL_NAME} with the new name and
        // ${ERROR_DETAIL} with the network or generic detail string.
        notificationText = StringUtil.replaceAllOccurrences(
            notificationText,
            "\${LABEL_NAME}",
            label.name
        )
        notificationText = StringUtil.replaceAllOccurrences(
            notificationText,
            "\${ERROR_DETAIL}",
            getErrorDetail(
                networkError
            )
        )

        val errorNotification = ErrorNotification.create(
            localization.getStringForSuffix(
                "notification_action_rename_label",
                refreshableTag
            ),
            notificationText,
            ErrorNotification.PersistenceType.PERMANENT
        )

        errorNotification.post()
    }

    private fun handleFailure(workResult: Result?, networkError: Boolean) {
        if (workResult == Result.failure()) {
            showRenameFailedNotification(networkError)
        }
    }

    private fun updateLocalLabel(date: Long?) {
        // The local record gets the name and date first. A bus message with action UPDATED then
        // lets listeners refresh this label.
        labels.renameLabel(label.id, this.label.name, date ?: System.currentTimeMillis())
        val labelsMessage = LabelsBusMessage(label.id, BusMessage.Action.UPDATED)
        Bus.post(labelsMessage)
    }
}

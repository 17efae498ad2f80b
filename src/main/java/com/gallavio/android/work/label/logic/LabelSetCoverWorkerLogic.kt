/*
 * Asks the server to make one item the cover of a label, stores the resulting cover locally and
 * maps the outcome onto a WorkManager Result. doWork runs synchronously: it shows a toast, then
 * syncCover builds and posts the request, and applyRemoteCover saves the cover and announces the
 * update on the bus. An IOException asks for a retry, while other exceptions and server-reported
 * errors fail. A failure notification is posted only once the result is final.
 */
package com.gallavio.android.work.label.logic

import androidx.work.ListenableWorker.Result
import app.bus.Bus
import app.display.ScreenNavigator
import json.JsonObject
import app.localization.MessageResolver
import app.mediametadata.MediaMetadataUtils
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.source.Label
import com.gallavio.client.source.Labels
import com.gallavio.client.source.LabelsBusMessage
import com.gallavio.client.storage.Table
import com.gallavio.dal.CoverStore
import com.gallavio.json.JsonParserImpl
import com.gallavio.label.model.Cover
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.Logger
import com.gallavio.util.StringUtil
import com.gallavio.util.bus.BusMessage
import java.io.IOException

class LabelSetCoverWorkerLogic(
    private val label: Label,
    private val itemId: Long,
    private val labels: Labels,
    private val metadataTable: Table,
    private val runAttemptCount: Int,
    private val sapiHandler: SapiHandler,
    private val refreshableTag: String,
    private val coverRepository: CoverStore,
    private val localization: MessageResolver,
    private val displayManager: ScreenNavigator
) {

    fun doWork(): Result {
        var result = Result.success()
        var networkError = false
        try {
            showCoverToast()
            result = syncCover()

        } catch (e: Exception) {
            if (e is IOException) {
                result = Result.retry()
                networkError = true
            } else {
                result = Result.failure()
            }
        }

        // Once the attempt limit is reached a pending retry becomes a failure
        if (result != Result.retry() || runAttemptCount >= MAX_RUN_ATTEMPTS) {
            if (result == Result.retry()) {
                result = Result.failure()
            }
            notifyFailure(result, networkError)
        }

        return result
    }

    private fun showCoverToast() {
        val toastMessage = if (label.isFace)
            localization.getString("coverchange_face_toast")
        else
            localization.getStringForSuffix("coverchange_label_toast", refreshableTag)

        val message = StringUtil.replaceAllOccurrences(toastMessage, "\$" + "{LABEL_NAME}", label.name)
        displayManager.showMessage(message)
    }

    private fun syncCover(): Result {
        // The request body has the form {"data": {"labelid": label guid, "coverid": item guid}}.
        val request = JsonObject()
        val data = JsonObject()
        val itemCoverGuidString = MediaMetadataUtils.getGuidById(itemId, metadataTable)
        val coverId = itemCoverGuidString.toLong()
        data.put("labelid",
            MediaMetadataUtils.getGuidById(label.id, labelsTable))
        data.put("coverid", itemCoverGuidString)
        request.put("data", data)

        val remoteLabelObject = sapiHandler.query("label", "set-cover",
            null, null, request, "POST")
        // An error key in the response fails without an exception, so networkError stays false and
        // the generic detail is shown. A null response counts as success.
        val result = if (remoteLabelObject != null && remoteLabelObject.has("error")) {
            Result.failure()
        } else {
            // Without a data object in the response, the cover is built locally from the item id.
            applyRemoteCover(if (remoteLabelObject != null && remoteLabelObject.has("data")) remoteLabelObject.getJsonObject("data") else null, label.id, coverId)
            Result.success()
        }
        return result
    }

    private fun applyRemoteCover(
        remoteLabelData: JsonObject?,
        labelId: Long, coverItemId: Long
    ) {
        // A cover object from the server is parsed into Cover. Otherwise a Cover carrying only the
        // item id is stored.
        val cover = if (remoteLabelData != null && remoteLabelData.has(
                "cover")) {
            val rc: JsonObject = remoteLabelData.getJsonObject("cover")

            Logger.info(TAG) { "Updating local label cover with remote info: $rc" }

            val parser = JsonParserImpl.create()
            parser.fromJson(rc.toString(), Cover::class.java)
        } else {
            Logger.info(TAG) { "Updating local label cover with local label id" }

            val localCover = Cover()
            localCover.coverItemId = coverItemId
            localCover
        }
        coverRepository.putCover(labelId, cover)
        Bus.post(LabelsBusMessage(label.id, BusMessage.Action.UPDATED))
    }

    private fun notifyFailure(result: Result, networkError: Boolean) {
        // Only failure results notify, so success and retry are silent here.
        if (result == Result.failure()) {
            showFailureNotification(networkError)
        }
    }

    private fun showFailureNotification(networkError: Boolean) {

        // Two placeholder passes run, first the label name and then the error detail, and each
        // token is written as a concatenation so Kotlin does not treat it as a template.
        val message = StringUtil.replaceAllOccurrences(
            StringUtil.replaceAllOccurrences(
                localization.getStringForSuffix(
                    "changecover_label_failed_notification_details",
                    refreshableTag
                ),
                "\$" + "{LABEL_NAME}",
                label.name
            ),
            "\$" + "{ERROR_DETAIL}",
            getErrorDetail(networkError)
        )

        ErrorNotification.create(
            localization.getStringForSuffix(
                "notification_action_changecover_label",
                refreshableTag
            ),
            message,
            ErrorNotification.PersistenceType.PERMANENT
        ).post()
    }

    private fun getErrorDetail(networkError: Boolean) =
        if (networkError) localization
            .getString("add_to_label_failed_notification_detail_network_error")
        else localization
            .getString("add_to_label_failed_notification_detail_generic_error")


    /**
     * This defers labels.getTable() until syncCover first reads labelsTable, not at construction.
     * The property is declared after the methods but is still set up when the object is built.
     */
    private val labelsTableLazy = lazy {
        labels.getTable()
    }
    private val labelsTable by labelsTableLazy

    companion object {
        private const val MAX_RUN_ATTEMPTS = 5
        private const val TAG = "LabelSetCoverWorkerLogic"
    }
}

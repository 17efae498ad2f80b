/*
 * Deletes one label on the server through the label/delete API call, then removes its membership
 * rows and its own row from the local tables. doWork sends the analytics event, calls the server
 * and maps the outcome to a WorkManager result. It then uses runAttemptCount to decide whether
 * this attempt will be retried. The local removal runs on every outcome except a pending retry, so
 * it happens after a failure as well as after a success.
 */
package com.gallavio.android.work.label.logic

import androidx.work.ListenableWorker.Result
import app.mediametadata.MediaMetadataUtils
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.client.source.Label
import com.gallavio.client.storage.Table
import com.gallavio.client.storage.TableFilter
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.AppLogger
import java.io.IOException
import java.util.Vector
import analytics.Analytics2
import tracking.AnalyticsParams

/**
 * Deletes the given label on the server and then locally,
 * unless the work is going to be retried.
 *
 */
class LabelDeleteWorkerLogic(
    private val label: Label,
    private val labelsTable: Table,
    private val labelsMembership: Table,
    private val runAttemptCount: Int,
    private val sapiHandler: SapiHandler,
    private val analytics: Analytics2) {

    companion object {
        /**
         * With runAttemptCount 4, an IOException still returns retry. With 5, the retry becomes
         * failure and the label is removed locally.
         */
        private const val MAX_RUN_ATTEMPTS = 5
    }
    fun doWork(): Result {
        var workResult: Result
        try {
            // Tracking runs inside the try and before the server call, so it repeats on each
            // attempt. An exception from it ends the attempt the same way a server error would.
            trackDeleteAnalytics()
            workResult = deleteOnServer()
        } catch (e: Exception) {
            workResult = if (e is IOException) {
                // In case of an IOException, result will be RETRY.
                Result.retry()
            } else {
                Result.failure()
            }
        }
        val shouldRetry = workResult == Result.retry() && runAttemptCount < MAX_RUN_ATTEMPTS
        if (!shouldRetry) {
            // it will delete the label locally unless the work is going to be retried;
            // a retry past the max number of attempts becomes a failure.
            if (workResult == Result.retry()) {
                workResult = Result.failure()
            }
            removeLocalLabel()
        }
        return workResult;
    }

    private fun deleteOnServer(): Result {
        val parameters = Vector<String>()
        // The server identifies labels by GUID, so the local id is first translated through the
        // labels table.
        val labelGuid = MediaMetadataUtils.getGuidById(label.id, labelsTable)
        parameters.add("labelid=$labelGuid")

        val response = sapiHandler.query(
            "label",
            "delete",
            parameters,
            null,
            null,
            "POST"
        )

        // Only a response containing an error key fails, so a null response counts as success.
        return if ((response?.has("error") == true)) {
            Result.failure()
        } else {
            Result.success()
        }
    }

    private fun removeLocalLabel() {
        // The two deletions sit in separate try blocks, so the label row is still removed when
        // clearing its memberships throws. Errors here are only logged and never change the work
        // result.
        try {
            labelsMembership.open()
            val predicateFilter = TableFilter()
            predicateFilter.addCondition(
                labelsMembership.getColumnIndex("label_id"), false, 0, label.id
            )
            labelsMembership.deleteWhere(predicateFilter)
        } catch (e: Exception) {
            AppLogger.errorWithCause("LabelDeleteWorkerLogic", ::getMembershipErrorMessage, e)
        }

        try {
            labelsTable.open()
            labelsTable.delete(label.id)
        } catch (e: Exception) {
            AppLogger.errorWithCause("LabelDeleteWorkerLogic", ::getLabelErrorMessage, e)
        }
    }

    private fun getMembershipErrorMessage(): String {
        return "Failed to remove labels membership"
    }

    private fun getLabelErrorMessage(): String {
        return "Failed to remove label"
    }

    private fun trackDeleteAnalytics() {
        val analyticsParams: AnalyticsParams = AnalyticsParams()
        analyticsParams.put(ExtraKey.ACTION, ExtraValue.LABELS_REMOVE)
        // Label types other than these three send no event.
        when (label.labelType) {
            "gallery" -> this.analytics.trackEvent(Event.MEDIA_ALBUM, analyticsParams)
            "docs" -> this.analytics.trackEvent(Event.FILES_SET, analyticsParams)
            "music" -> this.analytics.trackEvent(Event.MUSIC_PLAYLIST, analyticsParams)
        }
    }
}

/*
 * Removes the sharing of one label on the server as a WorkManager job and turns the outcome into a
 * success, retry or failure result. doWork chains the steps in order: a toast when the Single is
 * subscribed, then the remote call in removeShare, then a local table update that runs only after
 * a successful removal, then the mapping to a Result. Results that end the work are reported
 * through handleRemoveShareResult, while a retry stays silent.
 */
package com.gallavio.android.work.label.logic

import androidx.work.ListenableWorker.Result
import app.bus.Bus
import app.display.ScreenNavigator
import app.label.LabelRepository
import app.localization.MessageResolver
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.services.ExternalServiceHandler
import com.gallavio.client.source.Label
import com.gallavio.client.storage.Record
import com.gallavio.client.storage.Table
import com.gallavio.util.Logger
import com.gallavio.util.StringUtil
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import java.io.IOException

class LabelRemoveShareWorkerLogic(
    private val label: Label,
    private val labelsTable: Table,
    private val runAttemptCount: Int,
    private val labelClient: LabelRepository,
    private val localization: MessageResolver,
    private val displayManager: ScreenNavigator
) {

    fun doWork(): Single<Result> = Single
        .just(label)
        .doOnSubscribe { showRemoveToast() }
        .flatMap { removeShare(label) }
        .doOnSuccess { result -> updateLocalLabel(result) }
        .map { result ->
            // Network errors are retried until the attempt limit is reached
            val workResult = when {
                result.success -> Result.success()
                // runAttemptCount counts earlier runs, so with MAX_RUN_ATTEMPTS of 5 a network
                // error on counts 0 to 4 gives a retry, and on count 5 it gives a failure with the
                // network message.
                result.error == ErrorType.Network && runAttemptCount < MAX_RUN_ATTEMPTS -> Result.retry()
                else -> Result.failure()
            }
            // WorkManager results compare equal by kind, so any retry skips the notification and
            // bus post until a run that ends the work.
            if (workResult != Result.retry()) {
                handleRemoveShareResult(result)
            }
            workResult
        }

    private fun showRemoveToast() {
        val message = localization.getString("remove_share_label_toast")
        displayManager.showMessage(message)
    }

    private fun removeShare(label: Label): Single<RemoveShareResult> {
        return Maybe.just(label)
            .flatMap {
                // Completion of the remote call becomes a success result, and any error it emits
                // is turned into a failed result below, so a failed removal does not make the
                // Single error.
                labelClient.removeLabelShare(label.guid.toLong())
                    .andThen(Maybe.just(RemoveShareResult(true)))
                    .onErrorReturn { error ->
                        // I/O failures are reported as network errors
                        val errorType = when (error) {
                            is IOException -> ErrorType.Network
                            else -> ErrorType.Generic
                        }
                        RemoveShareResult(false, errorType)
                    }
            }
            .defaultIfEmpty(RemoveShareResult(false, ErrorType.Generic))
    }

    private fun handleRemoveShareResult(result: RemoveShareResult) {
        if (!result.success) {
            val networkError = result.error == ErrorType.Network
            showFailureNotification(networkError)
        } else {
            // Announces the label change on the shared bus, only after a successful removal.
            Bus.post(ExternalServiceHandler.LabelChangeMessage(true))
        }
    }

    private fun showFailureNotification(networkError: Boolean) {
        val message = StringUtil.replaceAllOccurrences(
            localization.getString("share_remove_label_failed_notification_detailed_message"),
            "\$" + "{ERROR_DETAIL}",
            getErrorMessage(networkError)
        )
        ErrorNotification.create(
            localization.getString("notification_action_external_service_remove_label"),
            message,
            ErrorNotification.PersistenceType.PERMANENT
        ).post()
    }

    private fun getErrorMessage(networkError: Boolean): String = if (networkError) {
        localization.getString("common_network_error")
    } else {
        localization.getString("share_remove_failed_notification_detail_generic_error")
    }

    private fun updateLocalLabel(result: RemoveShareResult) {
        if (result.success) {
            // Failures here are only logged, so a removal that succeeded remotely still yields a
            // success result even if the local record is not updated.
            try {
                labelsTable.open()

                // The record is addressed by the local label id, while the server call used the
                // guid.
                val rec: Record = labelsTable.newRecordWithId(label.id)
                rec.setLongField(rec.getColumnIndex("set_id"), -1L)
                rec.setLongField(rec.getColumnIndex("collaborative"), 0L)
                labelsTable.updateRecord(rec)

            } catch (e: Exception) {
                Logger.errorWithCause(TAG, { "Failed to update local label ${label.name}" }, e)
            }
        }
    }

    private data class RemoveShareResult(val success: Boolean, val error: ErrorType? = null)

    private enum class ErrorType {
        Generic, Network
    }

    companion object {
        private const val MAX_RUN_ATTEMPTS = 5
        private const val TAG = "LabelRemoveShareWorkerLogic"
    }

}

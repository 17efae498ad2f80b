/*
 * Posts a batch of local item ids to the family repository as a WorkManager job. postToFamily
 * folds every outcome into a PostToFamilyResult instead of an error signal, including repository
 * errors and ids that yield no guids. doWork then requests a refresh on success and maps the
 * result to success, retry or failure. It posts a permanent error notification whenever no retry
 * follows.
 */
package com.gallavio.android.work.family.logic

import androidx.work.ListenableWorker
import com.gallavio.client.controller.ItemSelectionCallback
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.storage.Table
import com.gallavio.util.StringUtil
import family.FamilyRepository
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import app.localization.MessageResolver
import app.mediametadata.MediaMetadataUtils
import java.io.IOException

internal class PostToFamilyWorkerLogic(
    private val itemsIds: List<Long>,
    private val runAttemptCount: Int,
    private val familyClient: FamilyRepository,
    private val metadataTable: Table,
    private val refreshableTag: String,
    private val refreshScheduler: ItemSelectionCallback,
    private val localization: MessageResolver
) {
    private data class PostToFamilyResult(
        val success: Boolean,
        val error: ErrorType? = null
    )

    private enum class ErrorType {
        Generic,
        Network
    }

    /**
     * The side effect in doOnSuccess runs before the mapping, so the refresh is requested before
     * WorkManager receives the result. A network failure with runAttemptCount 4 maps to retry,
     * while the same failure at 5 maps to failure and notifies.
     */
    fun doWork(): Single<ListenableWorker.Result> {
        return Single.just(itemsIds)
            .flatMap { postToFamily(it) }
            .doOnSuccess(this::refreshOnSuccess)
            .map { result ->
                // Only network failures are retried, and only for the first attempts
                val workerResult = if (result.success) {
                    ListenableWorker.Result.success()
                } else if (result.error == ErrorType.Network && runAttemptCount < 5) {
                    ListenableWorker.Result.retry()
                } else {
                    ListenableWorker.Result.failure()
                }

                // Only a pending retry skips this call. Successful results also reach
                // notifyFailure, which ignores them, so the user sees one notification when the
                // job finally fails.
                if (workerResult != ListenableWorker.Result.retry()) {
                    notifyFailure(result)
                }

                workerResult
            }
    }

    /**
     * Always emits exactly one result: Maybe.just together with defaultIfEmpty guarantees a value.
     * onErrorReturn classifies an IOException from the repository as Network and any other
     * throwable as Generic.
     */
    private fun postToFamily(itemsIds: List<Long>): Single<PostToFamilyResult> {
        return Maybe.just(itemsIds)
            .flatMap {
                val guids = MediaMetadataUtils.getGuidsByIds(it, metadataTable)
                // A null guid list completes the Maybe empty. defaultIfEmpty reports that as a
                // Generic failure, so a failed lookup is never retried.
                guids?.map { it.toLong() }?.let { guidsAsLong ->
                    familyClient.postToFamily(guidsAsLong)
                        .andThen(Maybe.just(PostToFamilyResult(true)))
                        .onErrorReturn { error ->
                            val errorType = if (error is IOException) ErrorType.Network else ErrorType.Generic
                            PostToFamilyResult(false, errorType)
                        }
                } ?: Maybe.empty()
            }
            .defaultIfEmpty(PostToFamilyResult(false, ErrorType.Generic))
    }

    private fun refreshOnSuccess(result: PostToFamilyResult) {
        if (result.success) {
            refreshScheduler.onItemClicked(1024)
        }
    }

    private fun notifyFailure(result: PostToFamilyResult) {
        if (!result.success) {
            showFailureNotification(result.error == ErrorType.Network)
        }
    }

    private fun showFailureNotification(isNetworkError: Boolean) {
        // The details text receives refreshableTag and uses the number of ids as the plural
        // quantity; for example, three ids select the quantity form for 3.
        val errorDetails = getErrorMessage(isNetworkError)
        // The localized details carry a placeholder that is replaced by the error description
        val message = StringUtil.replaceAllOccurrences(
            localization.getQuantityStringWithSuffix(
                "family_wall_posting_failed_notification_details",
                refreshableTag,
                itemsIds.size
            ),
            "\${ERROR_DETAIL}",
            errorDetails
        )
        ErrorNotification.create(
            localization.getString("notification_action_family_wall_posting"),
            message,
            ErrorNotification.PersistenceType.PERMANENT
        ).post()
    }

    private fun getErrorMessage(isNetworkError: Boolean): String {
        return if (isNetworkError) {
            localization.getString("status_network_error")
        } else {
            localization.getString("status_generic_error")
        }
    }

    companion object
}

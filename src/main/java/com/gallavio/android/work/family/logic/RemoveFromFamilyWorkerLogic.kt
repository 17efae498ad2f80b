/*
 * Removes a batch of local items from the family repository as a WorkManager job and, on success,
 * mirrors the removal locally. removeFromFamily resolves the ids to guids and folds every
 * repository outcome into a RemoveFromFamilyResult. doWork then requests a refresh, deletes each
 * item from the metadata table and announces it on the message bus. Finally it maps the result to
 * success, retry or failure, with an error notification whenever no retry follows.
 */
package com.gallavio.android.work.family.logic

import androidx.work.ListenableWorker
import app.bus.MessageBus
import com.gallavio.client.controller.ItemSelectionCallback
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.source.MetadataBusMessage
import com.gallavio.client.storage.Table
import com.gallavio.util.StringUtil
import family.FamilyRepository
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import app.localization.MessageResolver
import app.mediametadata.MediaMetadataUtils
import app.family.FamilyPlugin
import java.io.IOException

internal class RemoveFromFamilyWorkerLogic(
    private val itemsIds: List<Long>,
    private val runAttemptCount: Int,
    private val familyClient: FamilyRepository,
    private val metadataTable: Table,
    private val familyPlugin: FamilyPlugin,
    private val localization: MessageResolver,
    private val refreshScheduler: ItemSelectionCallback
) {
    private data class RemoveFromFamilyResult(
            val success: Boolean,
            val error: ErrorType? = null
    )

    private enum class ErrorType {
        Generic,
        Network
    }

    /**
     * Both side effects run in doOnSuccess, with the refresh first and the local deletion second.
     * Each one checks success itself, so a failed removal leaves the local table untouched.
     */
    fun doWork(): Single<ListenableWorker.Result> {
        return Single.just(itemsIds)
            .flatMap { removeFromFamily(it) }
            .doOnSuccess { result ->
                refreshOnSuccess(result)
                applyLocalRemoval(result)
            }
            .map { result ->
                // Only network failures are retried, and only for the first attempts
                val workerResult = if (result.success) {
                    ListenableWorker.Result.success()
                } else if (result.error == ErrorType.Network && runAttemptCount < 5) {
                    // A Network error with runAttemptCount 4 lands here; at 5 the same error falls
                    // through to failure.
                    ListenableWorker.Result.retry()
                } else {
                    ListenableWorker.Result.failure()
                }

                // Pending retries stay silent, and successful results pass through notifyFailure,
                // which ignores them.
                if (workerResult != ListenableWorker.Result.retry()) {
                    notifyFailure(result)
                }

                workerResult
            }
    }

    /**
     * Yields exactly one result. Ids whose guid lookup returns null complete the Maybe empty and
     * become a Generic failure through defaultIfEmpty. A repository error counts as Network only
     * when it is an IOException.
     */
    private fun removeFromFamily(itemsIds: List<Long>): Single<RemoveFromFamilyResult> {
        return Maybe.just(itemsIds)
            .flatMap {
                val guids = MediaMetadataUtils.getGuidsByIds(it, metadataTable)
                guids?.map { it.toLong() }?.let { guidsAsLong ->
                    familyClient.removeFromFamily(guidsAsLong)
                        .andThen(Maybe.just(RemoveFromFamilyResult(true)))
                        .onErrorReturn { error ->
                            val errorType = if (error is IOException) ErrorType.Network else ErrorType.Generic
                            RemoveFromFamilyResult(false, errorType)
                        }
                } ?: Maybe.empty()
            }
            .defaultIfEmpty(RemoveFromFamilyResult(false, ErrorType.Generic))
    }

    private fun refreshOnSuccess(result: RemoveFromFamilyResult) {
        if (result.success) {
            refreshScheduler.onItemClicked(1024)
        }
    }

    /**
     * Works from the original itemsIds, not the guids sent to the repository. Each id is deleted
     * from the table and then announced with a MetadataBusMessage carrying the table, the plugin
     * and that id. An empty list posts nothing.
     */
    private fun applyLocalRemoval(result: RemoveFromFamilyResult) {
        if (result.success) {
            for (id in itemsIds) {
                MediaMetadataUtils.deleteItem(id, metadataTable)
                MessageBus.getInstance().post(
                    MetadataBusMessage(
                        metadataTable,
                        familyPlugin,
                        2,
                        null,
                        id
                    )
                )
            }
        }
    }

    private fun notifyFailure(result: RemoveFromFamilyResult) {
        if (!result.success) {
            showFailureNotification(result.error == ErrorType.Network)
        }
    }

    private fun showFailureNotification(isNetworkError: Boolean) {
        // Unlike the posting flow, the details text here takes only the item count as quantity and
        // no tag.
        val errorDetails = getErrorMessage(isNetworkError)
        // The localized details carry a placeholder that is replaced by the error description
        val message = StringUtil.replaceAllOccurrences(
            localization.getQuantityString(
                "family_wall_removing_failed_notification_details",
                itemsIds.size
            ),
            "\${ERROR_DETAIL}",
            errorDetails
        )
        ErrorNotification.create(
            localization.getString("notification_action_family_wall_removing"),
            message,
            ErrorNotification.PersistenceType.PERMANENT
        ).post()
    }

    /**
     * Any failure not flagged as a network error gets the generic status text, which covers
     * unresolved guids and non-IO exceptions.
     */
    private fun getErrorMessage(isNetworkError: Boolean): String {
        return if (isNetworkError) {
            localization.getString("status_network_error")
        } else {
            localization.getString("status_generic_error")
        }
    }

    companion object
}

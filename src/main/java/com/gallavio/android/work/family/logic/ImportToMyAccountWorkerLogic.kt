/*
 * Imports a batch of family items into the user's own account and turns the outcome into a
 * WorkManager result. doWork starts one importItem chain per id, each reading the item's guid from
 * the metadata table and calling the media API, with API errors turned into failed ImportResults.
 * Once every result is collected, successful media types are tracked, one permanent notification
 * sums up any failures, and matching active sync sources go to the refresh callback. The work
 * succeeds only if every item imported.
 */
package com.gallavio.android.work.family.logic

import analytics.Analytics2
import tracking.AnalyticsParams
import androidx.work.ListenableWorker
import app.family.FamilyItemsMetadata
import app.localization.MessageResolver
import app.media.MediaApi
import app.mediametadata.MediaMetadataUtils
import app.plugins.SourceManager
import app.plugins.SyncSource
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.ItemSelectionCallback
import com.gallavio.client.customization.Customization
import com.gallavio.client.notification.ErrorNotification
import com.gallavio.client.storage.Table
import com.gallavio.sapi.SAPIException
import com.gallavio.util.StringUtil
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function
import java.io.IOException
import java.util.Enumeration
import java.util.Vector
import media.plugin.MediaTypePlugin
import media.plugin.MediaTypePluginManager

/**
 * itemsIds is read twice: once to drive the imports and again, in full, when choosing sources to
 * refresh.
 */
class ImportToMyAccountWorkerLogic(
    private val itemsIds: List<Long>,
    private val mediaClient: MediaApi,
    private val metadataTable: Table,
    private val localization: MessageResolver,
    private val customization: Customization,
    private val configuration: Configuration,
    private val refreshablePluginManager: SourceManager,
    private val refreshScheduler: ItemSelectionCallback,
    private val analytics: Analytics2,
) {

    /**
     * mediaType is set only on success and can still be null there when no plugin matches the
     * item's type; error is set only on failure.
     */
    private data class ImportResult(
        val success: Boolean,
        val error: ErrorType?=null,
        val mediaType: String?=null
    )

    /**
     * Generic also covers items whose guid is missing from the metadata table.
     */
    private enum class ErrorType() {
        Generic,Network,ServerFull
    }
    /**
     * flatMapSingle may emit results in a different order than itemsIds, which is harmless because
     * every later step only counts or scans them. An empty itemsIds list yields an empty result
     * list, so all() is true and the work succeeds with no tracking, notification or refresh.
     */
    fun doWork(): Single<ListenableWorker.Result> {
        return Observable.fromIterable(itemsIds)
            .flatMapSingle(::importItem)
            .toList()
            .doOnSuccess { results ->
                trackSuccessfulItems(results)
                notifyFailures(results)
                refreshAfterImport(results)
            }
            // All success
            .map { it.all { r -> r.success == true } }
            // Map to worker result
            .map {
                if (it) {
                    ListenableWorker.Result.success()
                } else {
                    ListenableWorker.Result.failure()
                }
            }

    }

    /**
     * A null guid gives Maybe.empty, which defaultIfEmpty turns into a generic failure.
     * onErrorReturn sits after andThen, so it catches errors from the import call and from the
     * chain built after it.
     */
    private fun importItem(itemId: Long): Single<ImportResult> {
        return Maybe.just(itemId)
            .flatMap { itemId ->
                val guid = MediaMetadataUtils.getGuidById(itemId, metadataTable)
                guid?.let {
                    //Maybe -> Success or ErrorToResultMapper (case error)
                    mediaClient.importFamilyItem(it.toLong())
                        .andThen(Maybe.just(ImportResult(true, null, lookupMediaType(itemId, metadataTable))))
                        .onErrorReturn(ErrorToResultMapper)
                } ?: Maybe.empty()
            }
            // No guid found: generic error
            .defaultIfEmpty(ImportResult(false, ErrorType.Generic))
    }


    // In case error, mediaType null
    private fun trackSuccessfulItems(results: List<ImportResult>) : List<String> {
        val successfulMediaTypes = results
            .filter { it.success == true }
            .mapNotNull{ it.mediaType }

        // Emits one event per successful item, so two imported items of the same type give two
        // events.
        successfulMediaTypes.forEach {
            analytics.trackEvent(
                Event.FAMILYHUB,
                AnalyticsParams().apply {
                    putString(ExtraKey.ITEM, it)
                    putValue(
                        ExtraKey.ACTION,
                        ExtraValue.FAMILY_IMPORT
                    )
                }
            )
        }
        return successfulMediaTypes
    }

    private fun notifyFailures(results: List<ImportResult>) {
        val hasNetworkError = results.any { it.error == ErrorType.Network }
        val hasServerFullError = results.any { it.error == ErrorType.ServerFull }
        // Counts failed items, while the two flags only record whether each error kind appears
        // anywhere in the batch.
        val failedItemsCount = results.count { it.success == false }
        showFailureNotificationIfAny(hasNetworkError,hasServerFullError,failedItemsCount)
    }

    private fun showFailureNotificationIfAny(networkError: Boolean, serverFull: Boolean, failedCount: Int) {
        if (failedCount > 0) {
            showFailureNotification(networkError,serverFull,failedCount)
        }
    }

    private fun getErrorMessage(networkError: Boolean, serverFull: Boolean): String {
        // Network wins over ServerFull, which wins over Generic. For example, a batch with one
        // Network and one ServerFull failure shows only the network message.
        return when {
            networkError -> localization.getString("status_network_error")
            serverFull ->
                if (configuration.isSubscriptionsEnabled && customization.isSubscriptionsFeatureEnabled
                )
                    localization.getString("status_quota_exceeded_subscriptions_enabled")
                else
                    localization.getString("status_quota_exceeded_trash_feature")

            else -> localization.getString("status_generic_error")
        }
    }

    private fun showFailureNotification(networkError: Boolean, serverFull: Boolean, failedCount: Int) {
        // The quantity string is picked by failedCount, so 1 and 3 failures can use different
        // plural forms. Its literal ${ERROR_DETAIL} placeholder is then replaced with the chosen
        // error message.
        val details = StringUtil.replaceAllOccurrences(
            localization.getQuantityString(
                "family_wall_importing_failed_notification_details",
                failedCount
            ), "\${ERROR_DETAIL}",
            getErrorMessage(networkError,serverFull)
        )

        val notification = ErrorNotification.create(
            localization.getString("notification_action_family_wall_importing"),
            details, ErrorNotification.PersistenceType.PERMANENT
        )
        notification.post()
    }

    private fun refreshAfterImport(results: List<ImportResult>) {
        //any success?
        if (results.any { it.success == true }) {
            // Media types come from all requested ids, including ones that failed, but this only
            // runs when at least one import succeeded.
            val updatedIds = findMatchingPluginIds(itemsIds, metadataTable)
            refreshScheduler.onItemsRemoved(updatedIds)
        }
    }

    // For success results only
    private fun lookupMediaType(itemId: Long, metadata: Table): String? {
        val mediaTypePlugin: MediaTypePlugin? =
            MediaTypePluginManager.getPlugin(
                FamilyItemsMetadata.getMediaType(
                    itemId,
                    metadata
                )
            )
        return mediaTypePlugin?.description
    }

    private fun findMatchingPluginIds(itemsIds: List<Long>, metadata: Table): ArrayList<Int> {
        // Collects the distinct media type strings, which may include null. For example, types a,
        // a, b give keys [a, b].
        val keys = Vector<String?>()
        for (id in itemsIds) {
            val mediaTypeString = FamilyItemsMetadata.getMediaType(id, metadata)
            if (!keys.contains(mediaTypeString)) keys.add(mediaTypeString)
        }
        val saveSources: Enumeration<SyncSource> = refreshablePluginManager.allActiveSources
        val ids = ArrayList<Int>()
        while (saveSources.hasMoreElements()) {
            val current = saveSources.nextElement()
            // A source is added at most once: break stops after its first matching key, and the
            // contains check skips an id that is already in the list. For example, a source with
            // keys [b] is added once for keys [a, b].
            for (key in keys) if (current.keys.contains(key) && !ids.contains(current.id)) {
                ids.add(current.id)
                break
            }
        }
        return ids
    }

    /**
     * This is a stateless singleton, so every importItem chain shares the same instance.
     */
    private object ErrorToResultMapper : Function<Throwable, ImportResult> {
        override fun apply(error: Throwable): ImportResult {
            val errorType = when (error) {
                is SAPIException -> {
                    // Only the code MED-1007 counts as a full server. Any other SAPIException code
                    // is Generic.
                    when (error.code) {
                        "MED-1007" -> ErrorType.ServerFull
                        else -> ErrorType.Generic
                    }
                }
                is IOException -> ErrorType.Network
                else -> ErrorType.Generic
            }
            return ImportResult(false,errorType)
        }
    }
}

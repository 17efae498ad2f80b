/*
 * Runs a background job that sends an item's name and favorite flag to the media service, then
 * turns the outcome into a WorkManager success, retry or failure. enqueue packs the item id, the
 * field names and a source id into the input data, and schedules a one-time request that waits for
 * a network connection. When the job runs, createWork reads those inputs back, looks up the
 * source's metadata table and hands everything to SaveMetadataWorkerLogic. That class reads the
 * item's columns, makes one update call and maps the result. Final outcomes reset the item's dirty
 * column in the table, while retries leave it untouched.
 */
package com.gallavio.android.work.media

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.rxjava3.RxWorker
import app.factory.ServiceProvider
import app.media.MediaApi
import app.mediametadata.MediaMetadataUtils
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.client.storage.Table
import com.gallavio.sapi.SAPIException
import com.gallavio.util.Logger
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import java.io.IOException

class SaveMetadataWorker(context: Context,
                         workerParams: WorkerParameters) : RxWorker(context, workerParams) {

    /**
     * Falls back to -1 when the input data carries no id.
     */
    private val itemId: Long by lazy {
        inputData.getLong(EXTRA_ITEM_ID, -1)
    }

    /**
     * A missing array becomes empty, so neither name nor favorite is sent.
     */
    private val metadataFields: Array<String> by lazy {
        inputData.getStringArray(EXTRA_METADATA_FIELDS) ?: arrayOf()
    }

    /**
     * Uses the source id stored by enqueue, or -1 if it is absent; only this source's
     * metadataTable is used afterwards.
     */
    private val refreshablePlugin by lazy {
        val refreshablePluginId = inputData.getInt(EXTRA_REFRESHABLE_ID, -1)
        controller.taskQueue.getSourceById(refreshablePluginId)
    }

    private val mediaClient by lazy {
        ServiceProvider.getAnalytics()
    }

    private val controller: Controller by lazy {
        AppInitializer.getInstance().controller
    }

    /**
     * WorkManager's runAttemptCount starts at 0 on the first run, and processResult compares it
     * against its retry limits.
     */
    override fun createWork(): Single<Result> {
        return SaveMetadataWorkerLogic(itemId,
                refreshablePlugin.metadataTable,
                metadataFields,
                runAttemptCount,
                mediaClient).doWork()
    }

    /**
     * Holds the save logic apart from the worker, so it needs only a table, field names, an
     * attempt count and an API client.
     */
    class SaveMetadataWorkerLogic(private val itemId: Long,
                                  private val metadataTable: Table,
                                  private val metadataFields: Array<String>,
                                  private val runAttemptCount: Int,
                                  private val mediaClient: MediaApi) {

        /**
         * Looked up on first use while buildSaveRequest builds its arguments; the properties below
         * all read columns from this record.
         */
        private val item by lazy {
            MediaMetadataUtils.findItemByKey(itemId, metadataTable)
        }

        private val itemGuid by lazy {
            MediaMetadataUtils.getGuid(item)
        }

        private val itemMediaType by lazy {
            MediaMetadataUtils.getMediaTypeColumn(item)
        }

        private val itemName by lazy {
            MediaMetadataUtils.getStringColumn("name", item)
        }

        private val itemFavorite by lazy {
            // True only when the stored value is exactly 1, so any other value sends false.
            1L == MediaMetadataUtils.getLongColumn("favorite", item)
        }

        /**
         * Completion of the update call is chained to a success result, and every error is caught
         * and classified, so the returned Single emits a result instead of failing.
         */
        private fun buildSaveRequest(): Single<SaveMetadataResult> {
            return mediaClient.updateItemFavorite(
                    itemGuid.toLong(),
                    itemMediaType,
                    if ("name" in metadataFields) itemName else null,
                    if ("favorite" in metadataFields) itemFavorite else null)
                    .andThen(Maybe.just(SaveMetadataResult(true)))
                    .onErrorReturn { error ->
                        val type: ErrorType = when (error) {
                            is SAPIException -> {
                                // Only the exact code string MED-1000 gets its own type; any other
                                // service error counts as Generic.
                                if (error.code == "MED-1000") {
                                    ErrorType.MED_1000
                                } else {
                                    ErrorType.Generic
                                }
                            }
                            is IOException -> {
                                // I/O failures are treated as network problems, which are allowed
                                // more retries.
                                ErrorType.Network
                            }
                            else -> {
                                ErrorType.Generic
                            }
                        }
                        SaveMetadataResult(false,
                                type)
                    }
                    .defaultIfEmpty(SaveMetadataResult(false, ErrorType.Generic))
        }

        private fun processSuccess(): Result {
            Logger.info(TAG, ::buildSuccessMessage)
            markDirty()
            return Result.success()
        }

        // MED-1000 errors are retried while runAttemptCount < 2, network errors while < 5
        private fun processResult(saveMetadataResult: SaveMetadataResult): Result {
            // Logged for every failure, including ones that will be retried.
            Logger.error(TAG) { buildFailureMessage(saveMetadataResult) }
            // For example, a Network error retries at runAttemptCount 4 and fails at 5, while a
            // Generic error goes straight to failure.
            if (saveMetadataResult.error == ErrorType.MED_1000) {
                if (runAttemptCount < 2) {
                    Logger.info(TAG, ::buildRetryMessage)
                    return Result.retry()
                }
            } else if (saveMetadataResult.error == ErrorType.Network) {
                if (runAttemptCount < 5) {
                    Logger.info(TAG, ::buildRetryMessageForNetwork)
                    return Result.retry()
                }
            }

            // Reached by Generic errors and by exhausted retries, so the dirty column is reset
            // only once no further attempt will run.
            markDirty()
            return Result.failure()
        }

        /**
         * Entry point called by createWork; map chooses success or the error handling based on the
         * success flag.
         */
        fun doWork(): Single<Result> {
            return buildSaveRequest()
                    .map {
                        if (it.success) {
                            processSuccess()
                        } else {
                            processResult(it)
                        }
                    }
        }

        // Resets the item's "dirty" column to 0 and saves it
        private fun markDirty() {
            // Builds a new record holding only the item id, rather than reusing the looked-up
            // item, and sets dirty to 0 on it.
            val item = metadataTable.newRecordWithId(itemId)
            val idx = item.getIndex("dirty")
            item.setValue(idx, 0L)
            MediaMetadataUtils.saveItem(item, metadataTable)
        }

        private fun buildSuccessMessage() = "Save metadata succeeded"

        private fun buildFailureMessage(saveMetadataResult: SaveMetadataResult) =
                "Save metadata failed: ${saveMetadataResult.error}"

        private fun buildRetryMessage() = "Retrying save metadata"

        private fun buildRetryMessageForNetwork() = "Retrying save metadata"


    }

    companion object {

        private const val TAG = "SaveMetadataWorker"

        /**
         * These keys are shared by enqueue and the lazy readers in the worker, so both sides must
         * use the same names.
         */
        private const val EXTRA_ITEM_ID = "EXTRA_ITEM_ID"

        private const val EXTRA_METADATA_FIELDS = "EXTRA_METADATA_FIELDS"
        private const val EXTRA_REFRESHABLE_ID = "EXTRA_REFRESHABLE_ID"

        /**
         * JvmStatic lets Java callers call SaveMetadataWorker.enqueue directly.
         */
        @JvmStatic
        fun enqueue(context: Context, itemId: Long, metadataFields: Array<String>, refreshablePluginId: Int) {
            Logger.debugWith(TAG) {
                schedulingMessage()
            }
            val workManager = WorkManager.getInstance(context)
            val data = Data.Builder()
                    .putLong(EXTRA_ITEM_ID, itemId)
                    .putStringArray(EXTRA_METADATA_FIELDS, metadataFields)
                    .putInt(EXTRA_REFRESHABLE_ID, refreshablePluginId)
                    .build()
            // The CONNECTED constraint holds the job until a network is available; retries use
            // WorkManager's default backoff, since none is set here.
            val request = OneTimeWorkRequest.Builder(SaveMetadataWorker::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setInputData(data)
                    .build()
            // Each call enqueues a separate request, so repeated saves for one item run as
            // separate jobs.
            workManager.enqueue(request)
        }

        private fun schedulingMessage() = "Scheduling work"
    }

}

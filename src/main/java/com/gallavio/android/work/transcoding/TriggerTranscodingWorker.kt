/*
 * Schedules and runs a one-off background job that asks the server to transcode one media item,
 * then records a pending status for it locally. enqueue stores the item id and source id as input
 * data and requires a connected network. When WorkManager runs doWork, the worker reads those
 * values lazily, looks up the source through controller.taskQueue to get its metadata table, and
 * passes everything to TranscodeRequest. TranscodeRequest resolves the item's guid, posts a
 * transcode command, and maps the outcome to success, failure or retry.
 */
package com.gallavio.android.work.transcoding

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import json.JsonObject
import app.mediametadata.MediaMetadataUtils
import app.mediametadata.TranscodingRelation
import app.plugins.SyncSource as Refreshable
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.client.storage.Table
import com.gallavio.sapisync.sapi.SapiHandler
import com.gallavio.util.Logger
import java.io.IOException

class TriggerTranscodingWorker(
    context: Context,
    workerParams: WorkerParameters
) : BasicNetworkWorker(context, workerParams) {

    /**
     * A missing EXTRA_ITEM_ID gives -1, which reaches getGuidById unchanged.
     */
    private val itemIdLazy: Lazy<Long> = lazy {
        inputData.getLong("EXTRA_ITEM_ID", -1)
    }

    /**
     * A missing EXTRA_REFRESHABLE_ID gives -1, which is passed to getSourceById as is. The
     * lookup runs on first use inside doWork.
     */
    private val refreshablePluginLazy: Lazy<Refreshable> = lazy {
        val refreshablePluginSourceId = inputData.getInt("EXTRA_REFRESHABLE_ID", -1)
        controller.taskQueue.getSourceById(refreshablePluginSourceId)
    }

    override fun doWork(): Result {
        // Reading metadataTable here triggers the source lookup, so that lookup runs before, and
        // outside, the try block in execute.
        return TranscodeRequest(itemId, refreshablePlugin.metadataTable, sapiHandler, TranscodingRelation())
            .execute()
    }

    private val itemId: Long
        get() = itemIdLazy.value

    private val refreshablePlugin: Refreshable
        get() = refreshablePluginLazy.value

    class TranscodeRequest(
        private val itemId: Long,
        private val metadataTable: Table,
        private val sapiHandler: SapiHandler,
        private val transcodingRelation: TranscodingRelation
    ) {
        /**
         * A response with an "error" key, or any non-IO throwable, ends in failure. An IOException
         * ends in retry, so WorkManager reschedules the job. Any other response, including null,
         * saves status "P" and succeeds.
         */
        fun execute(): ListenableWorker.Result {
            return try {
                Logger.info("TriggerTranscodingWorker") { "Requesting video transcoding for item: $itemId" }
                val data = JsonObject()
                val commandData = JsonObject()
                // The body sent is {"data": {"id": guid}}, and the inner object is filled after it
                // is nested.
                commandData.put("data", data)
                data.put("id", MediaMetadataUtils.getGuidById(itemId, metadataTable))
                val response = sapiHandler.query("media/video", "transcode", null, null, commandData, "POST")
                // A null response skips this branch, so it counts as a successful request.
                if (response != null && response.has("error")) {
                    val errorMsg = response.get("error")
                    Logger.errorWith("TriggerTranscodingWorker") { "Failed to trigger transcoding: $errorMsg" }
                    return ListenableWorker.Result.failure()
                } else {
                    // The guid is looked up a second time here, and the status is saved only when
                    // the server did not return an error.
                    transcodingRelation.saveStatus(
                        MediaMetadataUtils.getGuidById(itemId, metadataTable),
                        "P"
                    )

                    Logger.info("TriggerTranscodingWorker") { "Transcoding request succeeded" }
                    return ListenableWorker.Result.success()
                }
            } catch (e: IOException) {
                Logger.errorWithCause("TriggerTranscodingWorker", { "Failed to trigger transcoding, going to retry" }, e)
                return ListenableWorker.Result.retry()
            } catch (e: Throwable) {
                Logger.errorWithCause("TriggerTranscodingWorker", { "Failed to trigger transcoding" }, e)
                return ListenableWorker.Result.failure()
            }
        }

    }

    companion object {

        @JvmStatic
        fun enqueue(context: Context, itemId: Long, refreshablePluginId: Int) {
            Logger.debugWith("TriggerTranscodingWorker") {
                "Scheduling work"
            }

            val workManager = WorkManager.getInstance(context)
            // WorkManager holds the request until a network connection exists, so doWork never
            // starts while offline.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val inputData = Data.Builder()
                .putLong("EXTRA_ITEM_ID", itemId)
                .putInt("EXTRA_REFRESHABLE_ID", refreshablePluginId)
                .build()

            val request = OneTimeWorkRequest.Builder(TriggerTranscodingWorker::class.java)
                .setConstraints(constraints)
                .setInputData(inputData)
                .build()

            // No unique work name is used, so each call queues a separate request, even for the
            // same item.
            workManager.enqueue(request)
        }

    }
}

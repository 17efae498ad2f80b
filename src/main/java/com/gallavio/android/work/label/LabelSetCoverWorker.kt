/*
 * Sets an item as a label's cover through a worker from ServiceProvider, run either directly or as
 * a WorkManager job that requires a connected network. enqueue gives ForegroundTaskRunner two
 * lambdas: one that performs the change in place and one that schedules the job. The scheduled job
 * carries the item id, the label fields and the sync source id in its input Data. The worker's
 * lazy properties decode these only when doWork first reads them.
 */
package com.gallavio.android.work.label

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.factory.ServiceProvider
import app.plugins.SyncSource as Refreshable
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.android.work.ForegroundTaskRunner
import com.gallavio.client.source.Label
import com.gallavio.util.Logger

class LabelSetCoverWorker(context: Context, workerParams: WorkerParameters) :
    BasicNetworkWorker(context, workerParams) {

    private val label by lazy {
        inputData.toLabel()
    }
    /**
     * Reads -1 when the job was queued without an item id.
     */
    private val itemId by lazy {
        inputData.getLong("EXTRA_ITEM_ID", -1L)
    }
    /**
     * Resolved by id from the controller's task queue on first access. The id falls back to -1 if
     * absent.
     */
    private val refreshablePlugin by lazy {
        val refreshableId = inputData.getInt("EXTRA_REFRESHABLE_ID", -1)
        controller.taskQueue.getSourceById(refreshableId)
    }

    /**
     * The created worker receives WorkManager's run attempt count, whereas buildForegroundRequest
     * passes 0.
     */
    override fun doWork(): Result =
        ServiceProvider.createLabelSetCoverWorker(
            label,
            itemId,
            refreshablePlugin,
            runAttemptCount
        ).doWork()

    companion object {
        @JvmStatic
        fun enqueue(context: Context, itemId: Long, label: Label, refreshablePlugin: Refreshable) {
            Logger.debugWith("LabelSetCoverWorker") { "Scheduling foreground work" }

            ForegroundTaskRunner.run(
                { buildForegroundRequest(label = label, itemId = itemId, refreshablePlugin = refreshablePlugin) },
                { schedule(context = context, itemId = itemId, label = label, refreshablePlugin = refreshablePlugin) }
            )
        }

        private fun buildForegroundRequest(
            label: Label,
            itemId: Long,
            refreshablePlugin: Refreshable
        ) =
            ServiceProvider.createLabelSetCoverWorker(
                label, itemId, refreshablePlugin, 0
            ).doWork()

        // The constraint holds the job until a connected network is available.
        private fun schedule(context: Context, itemId: Long, label: Label, refreshablePlugin: Refreshable) {
            Logger.debugWith("LabelSetCoverWorker") { "Scheduling background work" }

            val workManager = WorkManager.getInstance(context)
            val workRequestBuilder = OneTimeWorkRequest.Builder(LabelSetCoverWorker::class.java)

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Key order does not matter, but each key must match what the lazy properties and
            // toLabel read back.
            val inputData: Data = Data.Builder()
                .putLong("EXTRA_ITEM_ID", itemId)
                .putLabel(label = label)
                .putInt("EXTRA_REFRESHABLE_ID", refreshablePlugin.id)
                .build()

            val workRequest = workRequestBuilder
                .setConstraints(constraints)
                .setInputData(inputData)
                .build()

            workManager.enqueue(workRequest)
        }
    }
}

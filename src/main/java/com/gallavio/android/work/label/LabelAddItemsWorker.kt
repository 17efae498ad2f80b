/*
 * Adds a set of items, identified by numeric ids, to a label. It does this through a worker built
 * by ServiceProvider, run either right away through ForegroundTaskRunner or as a deferred
 * WorkManager job. When the job is deferred, the ids, the label and the sync source's id travel in
 * the job's input Data, and the lazy fields rebuild them when WorkManager calls doWork. Both paths
 * pass the same three values to createLabelAddItemsWorker and differ only in the attempt count.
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
import app.plugins.SyncSource
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.android.work.ForegroundTaskRunner
import com.gallavio.client.source.Label
import com.gallavio.util.Logger

class LabelAddItemsWorker(
    context: Context, workerParams: WorkerParameters
) : BasicNetworkWorker(context, workerParams) {

    companion object {
        // Runs the work in the foreground, with scheduleWork as the background fallback
        @JvmStatic
        fun enqueue(context: Context, itemsIds: List<Long>, label: Label, refreshablePlugin: SyncSource) {
            Logger.debugWith("LabelAddItemsWorker") { "Scheduling foreground work" }
            ForegroundTaskRunner.run(
                { ServiceProvider.createLabelAddItemsWorker(label, itemsIds, refreshablePlugin, 0).doWork() },
                { scheduleWork(context, itemsIds, label, refreshablePlugin) }
            )
        }

        private fun scheduleWork(context: Context, itemsIds: List<Long>, label: Label, refreshablePlugin: SyncSource) {
            Logger.debugWith("LabelAddItemsWorker") { "Scheduling background work" }
            WorkManager.getInstance(context)
                .enqueue(
                    OneTimeWorkRequest.Builder(LabelAddItemsWorker::class.java)
                        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .setInputData(
                            Data.Builder()
                                .putLongArray("EXTRA_ITEMS_IDS", itemsIds.toLongArray())
                                .putLabel(label)
                                .putInt("EXTRA_REFRESHABLE_ID", refreshablePlugin.id)
                                .build()
                        )
                        .build()
                )
        }
    }

    /**
     * Read from inputData on first use, which happens inside doWork; a missing array becomes an
     * empty list instead of null.
     */
    private val itemsIds by lazy { inputData.getLongArray("EXTRA_ITEMS_IDS")?.toList().orEmpty() }
    private val label by lazy { inputData.toLabel() }
    private val refreshablePlugin by lazy {
        // The source is found through the task queue by its stored id, and -1 is passed when the
        // key is absent.
        controller.taskQueue
            .getSourceById(inputData
                .getInt("EXTRA_REFRESHABLE_ID", -1))
    }

    override fun doWork() = ServiceProvider
        .createLabelAddItemsWorker(label, itemsIds, refreshablePlugin, runAttemptCount)
        .doWork()
}

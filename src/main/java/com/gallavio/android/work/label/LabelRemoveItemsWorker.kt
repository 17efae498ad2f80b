/*
 * Removes a set of items, identified by string guids, from a label. It uses a worker built by
 * ServiceProvider, run either immediately through ForegroundTaskRunner or as a deferred
 * WorkManager job. For the deferred job, the guids, the label and the sync source's id are packed
 * into input Data. The lazy fields unpack them when WorkManager calls doWork, and doWork passes
 * them to the same factory method the foreground path uses, together with the current attempt
 * count.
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

class LabelRemoveItemsWorker(
    context: Context, workerParams: WorkerParameters
) : BasicNetworkWorker(context, workerParams) {

    companion object {
        // Runs the work in the foreground, with scheduleWork as the background fallback
        @JvmStatic
        fun enqueue(context: Context, itemsGuids: List<String>, label: Label, refreshablePlugin: SyncSource) {
            Logger.debugWith("LabelRemoveItemsWorker") { "Scheduling foreground work" }
            ForegroundTaskRunner.run(
                { ServiceProvider.createLabelRemoveItemsWorker(label, itemsGuids, refreshablePlugin, 0).doWork() },
                { scheduleWork(context, itemsGuids, label, refreshablePlugin) }
            )
        }

        private fun scheduleWork(context: Context, itemsGuids: List<String>, label: Label, refreshablePlugin: SyncSource) {
            Logger.debugWith("LabelRemoveItemsWorker") { "Scheduling background work" }
            WorkManager.getInstance(context)
                .enqueue(
                    OneTimeWorkRequest.Builder(LabelRemoveItemsWorker::class.java)
                        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .setInputData(
                            Data.Builder()
                                .putStringArray("EXTRA_ITEMS_GUIDS", itemsGuids.toTypedArray())
                                .putLabel(label)
                                .putInt("EXTRA_REFRESHABLE_ID", refreshablePlugin.id)
                                .build()
                        )
                        .build()
                )
        }
    }

    /**
     * If the key is missing, the null array becomes an empty list, so the worker receives no guids
     * instead of null.
     */
    private val itemsGuids by lazy { inputData.getStringArray("EXTRA_ITEMS_GUIDS")?.toList().orEmpty() }
    private val label by lazy { inputData.toLabel() }
    private val refreshablePlugin by lazy {
        // The source is looked up in the task queue by stored id, and -1 is used when the id key
        // is absent.
        controller.taskQueue
            .getSourceById(inputData
                .getInt("EXTRA_REFRESHABLE_ID", -1)
            )
    }

    override fun doWork() = ServiceProvider
        .createLabelRemoveItemsWorker(label, itemsGuids, refreshablePlugin, runAttemptCount)
        .doWork()
}

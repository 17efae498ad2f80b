/*
 * Renames a label through a worker from ServiceProvider, either right away or as a WorkManager job
 * that waits for a network connection. enqueue hands ForegroundTaskRunner two lambdas: one that
 * does the work in place and one that schedules the job. For the job, the label and the sync
 * source id are written into input Data and read back lazily in doWork.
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

class LabelRenameWorker(context: Context, workerParams: WorkerParameters) :
    BasicNetworkWorker(context, workerParams) {

    private val label by lazy {
        inputData.toLabel()
    }
    /**
     * The source is looked up by id on first use. A missing id reads as -1.
     */
    private val refreshablePlugin by lazy {
        val refreshableId = inputData.getInt("EXTRA_REFRESHABLE_ID", -1)
        controller.taskQueue.getSourceById(refreshableId)
    }

    /**
     * runAttemptCount from WorkManager is passed to the created worker, while the direct path
     * below passes 0.
     */
    override fun doWork(): Result =
        ServiceProvider.createLabelWorker(label, refreshablePlugin, runAttemptCount).doWork()

    companion object {

        @JvmStatic
        fun enqueue(context: Context, label: Label, refreshablePlugin: Refreshable) {
            Logger.debugWith("LabelRenameWorker") { "Scheduling foreground work" }

            ForegroundTaskRunner.run(
                { buildForegroundRequest(label, refreshablePlugin) },
                { schedule(context, label, refreshablePlugin) }
            )
        }

        // Runs the same worker in place with an attempt count of 0, outside any WorkManager run.
        private fun buildForegroundRequest(label: Label, refreshablePlugin: Refreshable) =
            ServiceProvider.createLabelWorker(label, refreshablePlugin, 0).doWork()

        private fun schedule(context: Context, label: Label, refreshablePlugin: Refreshable) {
            Logger.debugWith("LabelRenameWorker") { "Scheduling background work" }

            val workManager = WorkManager.getInstance(context)
            val workRequestBuilder = OneTimeWorkRequest.Builder(LabelRenameWorker::class.java)
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // These keys must match those read by toLabel and the refreshablePlugin property.
            val inputData: Data = Data.Builder()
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

/*
 * Deletes a label by handing it to the worker that createLabelSyncWorker builds. That worker runs
 * either immediately through ForegroundTaskRunner or as a WorkManager job that waits for a network
 * connection. The label is the only input carried across: scheduleWork writes it into Data with
 * putLabel, and the lazy field reads it back with toLabel.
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
import com.gallavio.android.work.BasicNetworkWorker
import com.gallavio.android.work.ForegroundTaskRunner
import com.gallavio.client.source.Label
import com.gallavio.util.Logger

class LabelDeleteWorker(
    context: Context, workerParams: WorkerParameters
) : BasicNetworkWorker(context, workerParams) {

    companion object {
        // Runs the work in the foreground, with scheduleWork as the background fallback
        @JvmStatic
        fun enqueue(context: Context, label: Label) {
            Logger.debugWith("LabelDeleteWorker") { "Scheduling foreground work" }
            ForegroundTaskRunner.run(
                { ServiceProvider.createLabelSyncWorker(label, 0).doWork() },
                { scheduleWork(context, label) }
            )
        }

        private fun scheduleWork(context: Context, label: Label) {
            Logger.debugWith("LabelDeleteWorker") { "Scheduling background work" }
            WorkManager.getInstance(context)
                .enqueue(
                    OneTimeWorkRequest.Builder(LabelDeleteWorker::class.java)
                        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .setInputData(Data.Builder().putLabel(label).build())
                        .build()
                )
        }
    }

    /**
     * Decoded on first access, inside doWork, from the Data that putLabel filled in scheduleWork.
     */
    private val label by lazy { inputData.toLabel() }

    override fun doWork() = ServiceProvider
        .createLabelSyncWorker(label, runAttemptCount)
        .doWork()
}

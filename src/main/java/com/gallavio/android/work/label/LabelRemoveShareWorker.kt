/*
 * Removes sharing from a label using the worker returned by createLabelRemoveShareWorker, run
 * either in the foreground or as a WorkManager job that needs a network connection. Unlike the
 * other label workers, it extends RxWorker, so createWork returns the created worker's doWork
 * result as a Single that WorkManager subscribes to. The label passes to the background job
 * through Data with putLabel and toLabel.
 */
package com.gallavio.android.work.label

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.rxjava3.RxWorker
import app.factory.ServiceProvider
import com.gallavio.android.work.ForegroundTaskRunner
import com.gallavio.client.source.Label
import com.gallavio.util.Logger

class LabelRemoveShareWorker(
    context: Context, workerParams: WorkerParameters
) : RxWorker(context, workerParams) {

    companion object {
        // Runs the work in the foreground, with scheduleWork as the background fallback
        @JvmStatic
        fun enqueue(context: Context, label: Label) {
            Logger.debugWith("LabelRemoveShareWorker") { "Scheduling foreground work" }
            ForegroundTaskRunner.runSingle(
                ServiceProvider.createLabelRemoveShareWorker(label, 0).doWork(),
                { scheduleWork(context, label) }
            )
        }

        private fun scheduleWork(context: Context, label: Label) {
            Logger.debugWith("LabelRemoveShareWorker") { "Scheduling background work" }
            WorkManager.getInstance(context)
                .enqueue(
                    OneTimeWorkRequest.Builder(LabelRemoveShareWorker::class.java)
                        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .setInputData(Data.Builder().putLabel(label).build())
                        .build()
                )
        }
    }

    /**
     * Decoded from inputData on first access, which happens when createWork builds the worker.
     */
    private val label by lazy { inputData.toLabel() }

    /**
     * runAttemptCount starts at 0 and rises with each retry, so the first background run uses the
     * same attempt count as enqueue.
     */
    override fun createWork() = ServiceProvider
        .createLabelRemoveShareWorker(label, runAttemptCount)
        .doWork()
}

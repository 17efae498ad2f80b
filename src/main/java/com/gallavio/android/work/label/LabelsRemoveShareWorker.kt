/*
 * Removes sharing from a list of labels through an Rx-based worker from ServiceProvider, either
 * right away or as a network-constrained WorkManager job. The ids travel to the job as a long
 * array in input Data and are read back as a list when the worker runs.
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
import com.gallavio.util.Logger
import io.reactivex.rxjava3.core.Single

class LabelsRemoveShareWorker(context: Context, workerParams: WorkerParameters) :
    RxWorker(context, workerParams) {

    /**
     * A missing array gives an empty list rather than null.
     */
    private val labelsIds by lazy {
        inputData.getLongArray("INPUT_LABELS_IDS")?.toList() ?: emptyList()
    }

    override fun createWork(): Single<Result> {
        return ServiceProvider.createLabelsRemoveShareWorker(labelsIds).doWork()
    }

    companion object {
        @JvmStatic
        fun enqueue(context: Context, labelsIds: List<Long>) {
            Logger.debugWith("LabelsRemoveShareWorker") { "Scheduling foreground work" }

            // The Single is created here, before runSingle is called, unlike the lambda-based
            // runners in the other label workers. The schedule lambda is passed separately.
            ForegroundTaskRunner.runSingle(
                ServiceProvider.createLabelsRemoveShareWorker(labelsIds).doWork(),
                { schedule(context = context, labelsIds = labelsIds) }
            )
        }

        private fun schedule(context: Context, labelsIds: List<Long>) {
            Logger.debugWith("LabelsRemoveShareWorker") { "Scheduling background work" }

            val workManager = WorkManager.getInstance(context)
            val workRequestBuilder = OneTimeWorkRequest.Builder(LabelsRemoveShareWorker::class.java)

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // WorkManager caps the size of Data, so a very long id list can make build throw.
            val inputData: Data = Data.Builder()
                .putLongArray("INPUT_LABELS_IDS", labelsIds.toLongArray())
                .build()

            val workRequest = workRequestBuilder
                .setConstraints(constraints)
                .setInputData(inputData)
                .build()

            workManager.enqueue(workRequest)
        }
    }
}

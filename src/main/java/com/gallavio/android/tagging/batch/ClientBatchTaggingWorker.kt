/*
 * Runs client batch tagging as periodic WorkManager work. A private scheduler, returned by
 * getScheduler, enqueues or cancels one unique periodic job through the companion's helpers. Each
 * time the job runs, createWork hands WorkManager's attempt count to a retry policy built lazily
 * on first use, and reports success once that policy completes.
 */
package com.gallavio.android.tagging.batch

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.rxjava3.RxWorker
import com.gallavio.android.AppInitializer
import com.gallavio.tagging.batch.TaggingBatchScheduler
import com.gallavio.tagging.batch.TaggingRetryPolicy
import com.gallavio.util.Logger
import app.factory.ServiceProvider
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit

internal class ClientBatchTaggingWorker(
    context: Context,
    workerParams: WorkerParameters
) : RxWorker(context, workerParams) {

    /**
     * Built on first access, so nothing is created until createWork runs.
     * AppInitializer.getInstance() is called first and its result is discarded, so whatever it
     * does runs before the service provider builds the logic.
     */
    private val syveBexPeriodicWorkerLogic: TaggingRetryPolicy by lazy {
        AppInitializer.getInstance()
        ServiceProvider.createSyveBexPeriodicWorkerLogic(context.applicationContext)
    }

    /**
     * If scheduleRetry errors, the Single errors too and no Result is produced here.
     * runAttemptCount starts at 0 and grows with each retry WorkManager records for this job.
     */
    override fun createWork(): Single<Result> =
        syveBexPeriodicWorkerLogic
            .scheduleRetry(runAttemptCount)
            .toSingle { Result.success() }

    companion object {

        private fun cancelWork(context: Context) {
            Logger.debugWith(TAG) { "Cancelling work" }
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME)
        }

        private fun scheduleWork(context: Context) {
            Logger.debugWith(TAG) { "Scheduling work" }
            // The stored value is read as minutes. WorkManager raises periodic intervals shorter
            // than its 15-minute minimum to that minimum.
            val workPeriodicity = AppInitializer.getInstance().storage.clientBatchTaggingPeriod
            val uniqueWorkRequest: PeriodicWorkRequest =
                PeriodicWorkRequest
                    .Builder(ClientBatchTaggingWorker::class.java, workPeriodicity.toLong(), TimeUnit.MINUTES)
                    .setConstraints(
                        Constraints
                            .Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .build()

            // KEEP leaves any already-enqueued job under this name in place, so a changed period
            // has no effect until the work is cancelled and scheduled again.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    UNIQUE_WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    uniqueWorkRequest
                )
        }

        private const val UNIQUE_WORK_NAME = "ClientBatchTaggingUniqueWorkName"
        private const val TAG = "ClientBatchTaggingWorker"

        /**
         * Each call returns a new stateless scheduler. All instances share the one unique work
         * name.
         */
        @JvmStatic
        fun getScheduler(): TaggingBatchScheduler =
            ClientBatchTaggingScheduler()

        private class ClientBatchTaggingScheduler : TaggingBatchScheduler {
            override fun schedule(context: Context) = scheduleWork(context)

            override fun cancel(context: Context) = cancelWork(context)
        }
    }
}

/*
 * Defines a WorkManager worker that, during daytime hours, builds the search feature and starts it
 * on an I/O thread. Its companion enqueues the worker as unique periodic work under TAG. enqueue
 * and rescheduleWithDelay both go through enqueuePeriodicWork, which always reads the repeat
 * interval from customization and takes only the initial delay from its caller.
 */
package com.gallavio.android.work.jalrinix

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.factory.ServiceProvider
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.util.Logger
import com.gallavio.util.RxUtils
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Periodic worker that runs the feature hint job.
 */
class JalriNixWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    /**
     * Returns success as soon as the Rx chain is subscribed. The feature start runs later on
     * Schedulers.io(), and any failure there is only logged through RxUtils.logError; it never
     * becomes a failed Result.
     */
    override fun doWork(): Result {
        if (!Controller.getInstance().customization.isDayTime()) {
            Logger.debugWith(TAG) { logDeferMessage() }
            // retry() makes WorkManager rerun the work after the linear backoff set in
            // enqueuePeriodicWork, so successive nighttime attempts wait roughly 1h, then 2h, then
            // 3h.
            return Result.retry()
        }

        Logger.debugWith(TAG) { logExecuteMessage() }

        Single.fromCallable { isHintsDisabled() }
            .filter { it }
            .map { ServiceProvider.createSearchFeature() }
            .map { it.start() }
            .subscribeOn(Schedulers.io())
            .subscribe(RxUtils.nothingConsumer(), RxUtils.logError)

        return Result.success()
    }

    companion object {
        /**
         * Schedules the periodic feature hint work.
         */
        @JvmStatic
        fun enqueue(context: Context) {
            Logger.debugWith(TAG) { schedulingMessage() }
            // The configured period is also passed as the initial delay, so with a period of 7
            // days the first run comes about 7 days out and later runs repeat every 7 days.
            enqueuePeriodicWork(context, Controller.getInstance().customization.getJalriNixPeriodInDays())
        }

        fun rescheduleWithDelay(context: Context, delayInDays: Long) {
            // Cancelling first matters because the KEEP policy in enqueuePeriodicWork would
            // otherwise leave a pending schedule in place and ignore the new delay.
            Logger.debugWith(TAG) { rescheduleMessage(delayInDays) }

            //clear existing work
            WorkManager.getInstance(context).cancelUniqueWork(TAG)

            //and reschedule
            enqueuePeriodicWork(context, delayInDays)
        }

        private fun enqueuePeriodicWork(context: Context, delayInDays: Long) {
            val pollRepeatTimeInDays = Controller.getInstance().customization.getJalriNixPeriodInDays()

            val work = PeriodicWorkRequestBuilder<JalriNixWorker>(
                pollRepeatTimeInDays, TimeUnit.DAYS
            ).setInitialDelay(delayInDays, TimeUnit.DAYS)
                .addTag(TAG)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
                .build()

            // Work is unique by TAG, so repeated enqueue calls keep a single schedule instead of
            // adding copies.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                TAG,
                ExistingPeriodicWorkPolicy.KEEP,
                work
            )
        }

        private fun isHintsDisabled() = !AppInitializer.getInstance().controller.configuration.areFeatureHintsEnabled()

        private fun schedulingMessage() = "Scheduling work"

        private fun rescheduleMessage(delayInDays: Long) = "Rescheduling work in $delayInDays days"

        private fun logDeferMessage() = "The job should not be executed at this time, will try again in +/- 1h"

        private fun logExecuteMessage() = "Will execute the job now"


        /**
         * Serves both as the log tag and as the unique work name that rescheduleWithDelay cancels.
         */
        private const val TAG = "JalriNixWorker"
    }
}

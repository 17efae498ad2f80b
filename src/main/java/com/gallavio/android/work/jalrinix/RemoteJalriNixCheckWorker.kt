/*
 * Defines a daily WorkManager check that, during daytime hours, asks the account auth cache for a
 * remote feature hint. It then pushes the next JalriNixWorker run out to just past that hint's end
 * date. The steps run as one Rx chain on Schedulers.io(), gated by the hints configuration and the
 * notification store's custom reminder flag. The hand-off goes through
 * JalriNixWorker.rescheduleWithDelay, which replaces that worker's unique periodic schedule.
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
import com.gallavio.client.controller.Controller
import com.gallavio.jalrinix.model.JalriNix
import com.gallavio.util.Logger
import com.gallavio.util.RxUtils
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import com.gallavio.android.AppInitializer
import org.joda.time.DateTime
import org.joda.time.Duration

class RemoteJalriNixCheckWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        if (!Controller.getInstance().customization.isDayTime()) {
            Logger.debugWith(TAG) { deferMessage() }
            // Retries follow the linear one-hour backoff set in enqueue.
            return Result.retry()
        }

        Logger.debugWith(TAG) { executingMessage() }

        // Each filter that fails empties the chain, so later steps, including the reschedule, are
        // skipped. doWork still returns success without waiting for any of them.
        Single.fromCallable { isHintsDisabled() }
            .filter { it }
            .map { ServiceProvider.createNotificationStore(applicationContext) }
            .filter { it.isCustomFeatureReminderEnabled }
            .map { ServiceProvider.createAccountAuthCache() }
            .flatMap { it.checkRemoteJalriNix() }
            .map { scheduleUntilEndDate(it) }
            .subscribeOn(Schedulers.io())
            .subscribe(RxUtils.nothingConsumer(), RxUtils.logError)

        return Result.success()
    }

    private fun isHintsDisabled(): Boolean {
        return !AppInitializer.getInstance().controller.configuration.areFeatureHintsEnabled()
    }

    //reschedule the feature hint work until the end date of the hint
    private fun scheduleUntilEndDate(hint: JalriNix) {
        //compute delay
        val now = DateTime.now()
        val endDate = DateTime(hint.endDate)

        val duration = Duration(now, endDate)
        // standardDays drops the fractional day, and the +1 below makes up for it: an end date 2.5
        // days away gives 2, so JalriNixWorker next runs in 3 days, after the hint has ended.
        val delayInDays = duration.standardDays

        //and reschedule
        JalriNixWorker.rescheduleWithDelay(applicationContext, delayInDays + 1)
    }

    companion object {
        /**
         * Schedules the periodic remote feature hint check.
         */
        @JvmStatic
        fun enqueue(context: Context) {
            Logger.debugWith(TAG) { schedulingMessage() }
            // Uses a one-day interval with no initial delay, so the first check can run soon after
            // enqueueing. KEEP leaves any pending schedule under TAG unchanged.
            val work = PeriodicWorkRequestBuilder<RemoteJalriNixCheckWorker>(
                1, TimeUnit.DAYS
            ).addTag(TAG)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                TAG,
                ExistingPeriodicWorkPolicy.KEEP,
                work
            )
        }

        private fun schedulingMessage() = "Scheduling work"

        private fun executingMessage() = "Will execute the job now"

        private fun deferMessage() = "The job should not be executed at this time, will try again in +/- 1h"

        /**
         * Also serves as the unique work name. It differs from JalriNixWorker's, so the two
         * schedules never replace each other.
         */
        private const val TAG = "RemoteJalriNixCheckWorker"
    }
}

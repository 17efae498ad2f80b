/*
 * Shows a periodic puzzle notification. schedule enqueues one unique periodic job whose first run
 * waits until the next occurrence of the configured hour and then repeats every configured number
 * of days; KEEP means an existing schedule is not replaced when called again. Each run checks
 * whether it is daytime: if not, it asks WorkManager to retry after the one-hour linear backoff;
 * if so, it checks the dismissal flag off the main thread and calls the puzzle feature on the main
 * thread. The run reports success without waiting for that chain.
 */
package com.gallavio.android.work.puzzle

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.util.Logger
import com.gallavio.util.RxUtils
import app.factory.ServiceProvider
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit
import org.joda.time.DateTime
import org.joda.time.Duration
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

class PuzzleNotificationWorker( context: Context, workerParams: WorkerParameters):
    Worker(context, workerParams) {

    companion object {
        /**
         * True only while the user has not dismissed the puzzle notification.
         */
        private fun shouldShowNotification(): Boolean =
            !AppInitializer.getInstance().controller.configuration.isPuzzleNotificationDismissed()

        @JvmStatic
        fun schedule(context: Context) {
            Logger.debugWith("PuzzleNotificationWorker") { "Scheduling work" }

            val hour = Controller.getInstance().customization.getPuzzleNotificationExpectedHour().toInt()
            // Delay in minutes until the next occurrence of the configured hour
            val scheduledHour = if(  DateTime.now().hourOfDay < hour){
                Duration(DateTime.now(), DateTime.now().withTimeAtStartOfDay().plusHours(hour)).standardMinutes
            } else {
                Duration(DateTime.now(), DateTime.now().withTimeAtStartOfDay().plusDays(1).plusHours(hour)).standardMinutes
            }
            val days = Controller.getInstance().customization.getPuzzleNotificationPeriodInDays()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "PuzzleNotificationWorker",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(
                    PuzzleNotificationWorker::class.java,
                    days,
                    TimeUnit.DAYS
                )
                    .setInitialDelay(scheduledHour, TimeUnit.MINUTES)
                    .addTag("PuzzleNotificationWorker")
                    .setBackoffCriteria(BackoffPolicy.LINEAR, 1L, TimeUnit.HOURS)
                    .build())

        }
    }
    override fun doWork(): Result {
        val customization = Controller.getInstance().customization
        if( customization.isDayTime()){
            Logger.debugWith("PuzzleNotificationWorker"){"Will execute the job now"}
            // The flag is read when the chain is subscribed; filter turns false into an empty
            // result so nothing after it runs when dismissed.
            Single.fromCallable { shouldShowNotification() }
                .filter { it }
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    // Runs on the main thread because of the observeOn above.
                    ServiceProvider.createPuzzleFeature().handleNotification()
                    Unit
                }
                .subscribe(RxUtils.nothingConsumer(), RxUtils.logError)
            // Returned immediately; failures in the chain are only logged by RxUtils.logError and
            // never change this result.
            return Result.success()
        } else {
            Logger.debugWith("PuzzleNotificationWorker"){"The job should not be executed at this time, will try again in +/- 1h"}
            // WorkManager re-runs the job after the backoff delay set in schedule.
            return Result.retry()
        }
    }
}

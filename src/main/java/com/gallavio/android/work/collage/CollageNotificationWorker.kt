/*
 * Shows the collage notification from a one-time WorkManager job that only acts in daytime.
 * schedule enqueues the job under a unique name after the given delay. When it runs, doWork checks
 * the customization's daytime flag and either shows the notification and succeeds, or returns
 * retry. A retry makes WorkManager run the job again under a linear backoff based on two hours.
 */
package com.gallavio.android.work.collage

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.util.Logger as Log
import java.util.concurrent.TimeUnit

class CollageNotificationWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    private val controller: Controller by lazy { AppInitializer.getInstance().controller }

    override fun doWork(): ListenableWorker.Result {
        return if (controller.customization.isDayTime()) {
            Log.debug(TAG) { executingMessage() }
            AppInitializer.getInstance().controller.notificationController.showCollageNotification()
            ListenableWorker.Result.success()
        } else {
            Log.debug(TAG) { retryMessage() }
            // Under linear backoff the retry delays grow with the attempt count: about 2 hours
            // after the first night-time run, 4 hours after the second, and so on.
            ListenableWorker.Result.retry()
        }
    }

    companion object {
        private const val TAG = "CollageNotificationWorker"

        private fun executingMessage(): String = "Will execute the job now"

        private fun retryMessage(): String =
            "The job should not be executed at this time, will try again in +/- 2hrs"

        @JvmStatic
        fun schedule(delayMillis: Long, context: Context) {
            enqueue(delayMillis, context)
        }

        private fun enqueue(delayMillis: Long, context: Context) {
            val collageNotificationTask = OneTimeWorkRequest.Builder(CollageNotificationWorker::class.java)
                .addTag(TAG)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    2,
                    TimeUnit.HOURS
                )
                .build()

            WorkManager
                .getInstance(context)
                .enqueueUniqueWork(
                    TAG,
                    ExistingWorkPolicy.KEEP,
                    collageNotificationTask
                )
        }
    }
}

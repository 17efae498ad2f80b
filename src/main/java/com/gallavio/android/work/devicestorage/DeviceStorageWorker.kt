/*
 * Runs a daily WorkManager job that checks free device storage and, when space is short, lets a
 * critical free-space notifier alert the user. schedule enqueues the periodic job under a unique
 * name. Each run calls scheduleStorageCheck, which can also be called directly. The check runs on
 * an RxJava io thread, so doWork reports success before the check has finished and regardless of
 * what it finds.
 */
package com.gallavio.android.work.devicestorage

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.FreeUpSpaceCriticalNotifier
import com.gallavio.util.Logger as Log
import com.gallavio.util.RxUtils
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class DeviceStorageWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): ListenableWorker.Result {
        Log.debug(TAG) { checkingMessage() }
        // The check runs fire-and-forget, so errors in it are only logged and never turn this run
        // into a failure or retry.
        scheduleStorageCheck()
        return ListenableWorker.Result.success()
    }

    companion object {
        private const val TAG = "DeviceStorageWorker"

        private fun checkingMessage(): String =
            "Checking device storage status"

        @JvmStatic
        fun schedule(context: Context) {
            enqueuePeriodicCheck(context)
        }

        private fun checkLowStorage(): Boolean = isLowStorage()

        private fun isLowStorage(): Boolean =
            !AppInitializer
                .getInstance()
                .controller
                .configuration
                .hasEnoughFreeSpace()

        private fun schedulingMessage(): String =
            "Scheduling work"

        // Notifies the user only when storage is low and the notifier agrees
        @JvmStatic
        fun scheduleStorageCheck() {
            // Filtering on the boolean turns the Single into a Maybe that completes empty when
            // there is enough free space, so no notifier is built. A notifier that is not ready
            // likewise ends the chain without executing.
            Single.fromCallable { checkLowStorage() }
                .filter { isLowStorage -> isLowStorage }
                .map {
                    FreeUpSpaceCriticalNotifier(
                        Controller.getInstance(),
                        Controller.getInstance().configuration
                    )
                }
                .filter { it.isReady() }
                .map { it.execute() }
                .subscribeOn(Schedulers.io())
                .subscribe(RxUtils.nothingConsumer(), RxUtils.logError)
        }

        private fun enqueuePeriodicCheck(context: Context) {
            Log.debug(TAG) { schedulingMessage() }
            val collageNotificationTask =
                PeriodicWorkRequest.Builder(
                    DeviceStorageWorker::class.java,
                    1,
                    TimeUnit.DAYS
                )
                    .addTag(TAG)
                    .build()

            WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork(
                    TAG,
                    ExistingPeriodicWorkPolicy.KEEP,
                    collageNotificationTask
                )
        }
    }
}

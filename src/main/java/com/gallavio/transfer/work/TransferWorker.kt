/*
 * Runs a transfer job as a WorkManager worker that can be promoted to a foreground service.
 * Subclasses supply the notification and its id, the runner, a log tag and a scheduler. createWork
 * wraps transfer() in a Single, and RxWorker subscribes it on the scheduler returned by
 * getBackgroundScheduler. getForegroundInfoAsync hands back a ForegroundInfo built once from the
 * notification. The job succeeds unless runAll throws.
 */
package com.gallavio.transfer.work

import android.app.Notification
import android.content.Context
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
import android.os.Build
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.rxjava3.RxWorker
import com.gallavio.util.AppLogger
import com.google.common.util.concurrent.ListenableFuture
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import functional.BundleSupplier
import transfer.PendingItem
import transfer.TransferRunner
import transfer.TransferStep

abstract class TransferWorker(context: Context, parameters: WorkerParameters) : RxWorker(context, parameters) {

    /**
     * Built on first access and reused afterwards, so notification.get() runs at most once per
     * worker instance. From Android Q on, the data-sync foreground service type is also passed.
     */
    private val foregroundInfo: Lazy<ForegroundInfo> = lazy {
        val notification = notification.get()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(notificationId, notification, FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(notificationId, notification)
        }
    }

    override fun getForegroundInfoAsync(): ListenableFuture<ForegroundInfo> =
            CallbackToFutureAdapter.getFuture { completer: CallbackToFutureAdapter.Completer<ForegroundInfo> ->
                completer.set(foregroundInfo.value)
            }

    override fun createWork(): Single<Result> = Single.fromCallable{ transfer() }

    override fun getBackgroundScheduler(): Scheduler = workScheduler

    /**
     * Any Exception from runAll maps to Result.failure(), which WorkManager does not retry. The
     * finally block logs completion on both paths, so the completion line also follows an error
     * log.
     */
    private fun transfer(): Result {
        var result: Result
        try {
            AppLogger.info(logTag) { startMessage() }
            transferTask.runAll()
            result = Result.success()
        } catch (e: Exception) {
            AppLogger.errorWithCause(logTag, { errorMessage() }, e)
            result = Result.failure()
        } finally {
            AppLogger.info(logTag) { completionMessage() }
        }
        return result
    }
    private fun startMessage() = "Work with tag '${tags}' started"
    private fun errorMessage() = "Error executing transfer"
    private fun completionMessage() = "Work with tag '${tags}' completed"


    protected abstract val notificationId: Int
    protected abstract val notification: BundleSupplier<Notification>
    protected abstract val transferTask: TransferRunner<out TransferStep, out PendingItem>
    protected abstract val logTag: String
    protected abstract val workScheduler: Scheduler
}

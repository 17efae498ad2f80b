/*
 * Runs the download transfer engine as a WorkManager job by giving the TransferWorker base the
 * parts it asks for: a notification id and notification supplier, a log tag, the engine to run and
 * the scheduler to run it on. createEnqueueAction wraps a unique one-time enqueue, so calling it
 * while a download job is already pending leaves that job in place because of KEEP. The controller
 * is resolved lazily from AppInitializer and is shared by the notification supplier and the
 * engine.
 */
package com.gallavio.android.work.media.transfer.download

import android.app.Notification
import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.transfer.work.TransferWorker
import app.transfer.view.TransferEngines
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import app.transfer.notification.TransferNotifier
import functional.BundleSupplier
import transfer.PendingItem
import transfer.Startable
import transfer.TransferRunner
import transfer.TransferStep

class DownloadWorker(context: Context, parameters: WorkerParameters) : TransferWorker(context, parameters) {

    companion object {
        /**
         * Held in the companion, so every DownloadWorker instance and every Scheduler the
         * workScheduler getter builds wrap this same single thread.
         */
        private val singleThreadExecutor: ExecutorService = Executors.newFixedThreadPool(1)

        @JvmStatic
        fun createEnqueueAction(context: Context): Startable = Startable {
            // The request asks to be expedited, but falls back to ordinary work when the app has
            // no expedited quota left.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "DOWNLOAD_UNIQUE_WORK_NAME",
                    ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequest.Builder(DownloadWorker::class.java)
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .build()
                )
        }
    }

    override val notificationId = 4587775

    override val notification: BundleSupplier<Notification> = BundleSupplier {
        TransferNotifier.getInstance(
            applicationContext,
            controller.configuration,
            controller.connectionProvider
        ).currentNotification()
    }

    override val logTag: String get() = "DownloadWorker"

    /**
     * Lazy, so AppInitializer is first touched when the notification or the engine is built, not
     * when WorkManager constructs the worker.
     */
    private val controller: Controller by lazy {
        AppInitializer.getInstance().controller
    }

    /**
     * Built once per worker instance; retries are handed to DownloadRetryWorker's scheduler.
     */
    override val transferTask: TransferRunner<out TransferStep, out PendingItem> by lazy {
        TransferEngines.createDownloadEngine(
            controller,
            applicationContext,
            DownloadRetryWorker.retryScheduler()
        )
    }

    // Downloads run one at a time on a dedicated thread.
    override val workScheduler: Scheduler get() = Schedulers.from(singleThreadExecutor)
}

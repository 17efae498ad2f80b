/*
 * Runs the upload transfer engine as a WorkManager job, giving the TransferWorker base its
 * notification id and supplier, log tag, engine and scheduler. createEnqueueAction wraps a unique
 * one-time enqueue under its own name, and KEEP leaves an already pending upload job untouched
 * instead of adding another. The controller comes lazily from AppInitializer and feeds both the
 * upload notification manager and the engine, which also gets a MontageCurator built from the
 * application context.
 */
package com.gallavio.android.work.media.transfer.upload

import android.app.Notification
import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.collage.MontageCurator
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.transfer.work.TransferWorker
import app.transfer.view.TransferEngines
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import app.transfer.notification.UploadNotificationManager
import functional.BundleSupplier
import transfer.PendingItem
import transfer.Startable
import transfer.TransferRunner
import transfer.TransferStep

class UploadWorker(context: Context, parameters: WorkerParameters) : TransferWorker(context, parameters) {

    companion object {
        /**
         * Companion-level, so all UploadWorker instances share one thread, separate from the one
         * DownloadWorker uses.
         */
        private val singleThreadExecutor: ExecutorService = Executors.newFixedThreadPool(1)

        @JvmStatic
        fun createEnqueueAction(context: Context): Startable = Startable {
            // Expedited when quota allows; otherwise WorkManager runs it as ordinary work.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "UPLOAD_UNIQUE_WORK_NAME",
                    ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequest.Builder(UploadWorker::class.java)
                        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                        .build()
                )
        }
    }

    /**
     * Kept different from DownloadWorker's 4587775 so the two workers' notifications do not
     * collide.
     */
    override val notificationId = 987450

    override val notification: BundleSupplier<Notification> = BundleSupplier {
        UploadNotificationManager.getInstance(
            applicationContext,
            controller.configuration,
            controller.connectionProvider
        ).getCurrentNotification()
    }

    override val logTag: String get() = "UploadWorker"

    /**
     * Resolved on first use by the notification or engine, not at construction.
     */
    private val controller: Controller by lazy {
        AppInitializer.getInstance().controller
    }

    /**
     * Created once per worker instance, wiring in UploadRetryWorker's retry scheduler and a
     * MontageCurator for this context.
     */
    override val transferTask: TransferRunner<out TransferStep, out PendingItem> by lazy {
        TransferEngines.createUploadEngine(
            controller,
            applicationContext,
            UploadRetryWorker.retryScheduler(),
            MontageCurator(applicationContext)
        )
    }

    // Uploads run one at a time on a dedicated thread.
    override val workScheduler: Scheduler get() = Schedulers.from(singleThreadExecutor)
}

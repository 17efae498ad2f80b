/*
 * Runs a contacts sync as a WorkManager RxWorker on a single thread that every instance of this
 * worker shares, so two syncs from this worker never overlap. The worker's input data chooses the
 * path. A content URI trigger only queues a single sync, re-registers the trigger and ends.
 * Otherwise ContactsSyncRunner decides whether a sync is needed, and the status monitor shows
 * Running only while the runner's syncWith call is in progress. Every path that returns normally
 * reports success.
 */
package com.gallavio.contacts.work

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.rxjava3.RxWorker
import com.gallavio.util.Logger
import com.google.common.util.concurrent.ListenableFuture
import java.util.Optional
import app.contacts.sync.ContactsSyncManager
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * WorkManager Worker which runs a sync.
 *
 * Remember to call [ContactsSyncManager.runResetCallback] in any callback used by this
 * worker.
 */
internal class ContactsSyncWorker(
        context: Context,
        parameters: WorkerParameters
) : RxWorker(context, parameters) {

    /**
     * Read lazily from the input data and handed to shouldSync; a missing key means false is
     * passed.
     */
    private val checkLocalChanges: Boolean by lazy {
        inputData.getBoolean("CHECK_LOCAL_CHANGES_EXTRA", false)
    }

    /**
     * When true, sync() only reschedules work and returns without asking the runner anything.
     */
    private val isContentUriTrigger: Boolean by lazy {
        inputData.getBoolean("IS_CONTENT_URI_TRIGGER_EXTRA", false)
    }

    /**
     * Empty when the key is absent, so a missing key can be told apart from a stored 0; for
     * example, a stored value of 2 gives Optional.of(2).
     */
    private val resetDirection: Optional<Int> by lazy {
        if (inputData.keyValueMap.containsKey("RESET_DIRECTION_EXTRA")) {
            Optional.of(inputData.getInt("RESET_DIRECTION_EXTRA", 0))
        } else {
            Optional.empty()
        }
    }

    /**
     * Completes at once with the lazily built foregroundInfo, so each worker instance builds its
     * notification at most once.
     */
    override fun getForegroundInfoAsync(): ListenableFuture<ForegroundInfo> = CallbackToFutureAdapter.getFuture {
        completer -> completer.set(foregroundInfo)
    }

    /**
     * fromCallable defers sync() until subscription, and RxWorker subscribes on the scheduler
     * returned below.
     */
    override fun createWork(): Single<Result> = Single.fromCallable { sync() }

    /**
     * singleThread lives in the companion object, so all instances in the process queue their
     * syncs on the same thread.
     */
    override fun getBackgroundScheduler(): Scheduler = Schedulers.from(singleThread)

    private val foregroundInfo: ForegroundInfo by lazy {
        // Called before the manager's notification factory is used, as the class comment requires.
        ContactsSyncManager.runResetCallback()
        with(ContactsSyncManager.getInstance().notificationFactory.createNotification(applicationContext)) {
            when {
                // From Q onward the data-sync foreground service type is passed; older versions
                // use the two-argument constructor with the same notification id.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> ForegroundInfo(
                        34763487,
                        this,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
                else -> ForegroundInfo(34763487, this)
            }
        }
    }

    private fun sync(): Result {
        ContactsSyncManager.runResetCallback()

        // Queues a single sync and registers the trigger again, then returns success without
        // checking for or running a sync in this worker.
        if (isContentUriTrigger) {
            Logger.info("ContactsSyncWorker") { "This is a content uri trigger. Scheduling single contacts sync." }
            ContactsSyncScheduler.create(applicationContext).scheduleSingleSync()

            ContactsSyncScheduler.create(applicationContext).scheduleContentUriTrigger()

            return Result.success()
        }

        Logger.info("ContactsSyncWorker") { "Work with tag '$id' started" }

        // Both branches return success. The finally block logs completion even when shouldSync or
        // performSync throws, and the exception still leaves the method.
        try {
            return if (ContactsSyncRunner(applicationContext).shouldSync(checkLocalChanges)) {
                performSync()
                Result.success()
            } else {
                Logger.info("ContactsSyncWorker") { "Sync is not required" }
                Result.success()
            }
        } finally {
            Logger.info("ContactsSyncWorker") { "Work with tag '$id' completed" }
        }
    }

    /**
     * The finally block resets the status to Idle even when syncWith throws, so the monitor is
     * never left at Running; syncWith's result is returned.
     */
    private fun performSync() : Boolean {
        try {
            ContactsSyncStatusMonitor.getInstance().setStatus(ContactsSyncStatus.Running)
            return ContactsSyncRunner(applicationContext).syncWith(resetDirection)
        } finally {
            ContactsSyncStatusMonitor.getInstance().setStatus(ContactsSyncStatus.Idle)
        }
    }

    companion object {
        private val singleThread: ExecutorService = Executors.newFixedThreadPool(1)
    }
}

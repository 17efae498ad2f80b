/*
 * Removes family items, given by id, from the family. enqueue gives ForegroundTaskRunner a Single
 * from ServiceProvider built with attempt count 0, and a fallback that enqueues this class as a
 * one-time WorkManager job requiring a connected network. The job carries the ids as a long array
 * under EXTRA_ITEMS_IDS. createWork rebuilds the same Single from them, using WorkManager's
 * runAttemptCount.
 */
package com.gallavio.android.work.family

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.rxjava3.RxWorker
import app.factory.ServiceProvider
import com.gallavio.android.work.ForegroundTaskRunner
import com.gallavio.util.Logger
import io.reactivex.rxjava3.core.Single

open class RemoveFromFamilyWorker(context: Context, workerParams: WorkerParameters) :
    RxWorker(context, workerParams) {

    private val itemsIds by lazy {
        inputData.getLongArray(EXTRA_ITEMS_IDS)?.asList() ?: emptyList()
    }

    override fun createWork(): Single<Result> =
        ServiceProvider.createRemoveFromFamilyWorker(itemsIds, runAttemptCount).doWork()

    companion object {

        private const val EXTRA_ITEMS_IDS = "EXTRA_ITEMS_IDS"

        private const val TAG = "RemoveFromFamilyWorker"

        /**
         * Starts the foreground or background worker.
         *
         * @param itemsIds The ids of the family items to be removed.
         */
        @JvmStatic
        fun enqueue(context: Context, itemsIds: List<Long>) {

            Logger.debugWith(TAG) { "Scheduling foreground work" }

            ForegroundTaskRunner.runSingle(
                ServiceProvider.createRemoveFromFamilyWorker(itemsIds, 0).doWork(),
                backgroundTaskRunner = { enqueueWork(context, itemsIds) }
            )
        }

        private fun enqueueWork(context: Context, items: List<Long>) {

            Logger.debugWith(TAG) { "Scheduling background work" }

            val request = OneTimeWorkRequestBuilder<RemoveFromFamilyWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                ).setInputData(
                    Data.Builder().putLongArray(EXTRA_ITEMS_IDS, items.toLongArray()).build()
                ).build()

            // This is plain enqueue, not unique work. Each call adds a separate request, so the
            // same ids can be processed more than once.
            WorkManager.getInstance(context).enqueue(request)
        }
    }
}

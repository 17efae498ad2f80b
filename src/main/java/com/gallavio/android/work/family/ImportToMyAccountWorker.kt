/*
 * Imports family items, given by id, into the user's own account. enqueue hands
 * ForegroundTaskRunner a Single built by ServiceProvider, along with a fallback that schedules
 * this class as a one-time WorkManager job. When that job runs, createWork rebuilds the same kind
 * of Single from the ids stored in its input data. The ids pass between the two paths only through
 * the EXTRA_ITEMS_IDS key, so the code that writes them and the code that reads them must use the
 * same key.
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

open class ImportToMyAccountWorker(context: Context, workerParams: WorkerParameters) :
    RxWorker(context, workerParams) {

    /**
     * A job whose input lacks the array gets an empty list rather than failing.
     */
    private val itemsIds by lazy {
        inputData.getLongArray(EXTRA_ITEMS_IDS)?.asList() ?: emptyList()
    }

    override fun createWork(): Single<Result> =
        ServiceProvider.createImportToMyAccountWorker(itemsIds).doWork()

    companion object {

        private const val EXTRA_ITEMS_IDS = "EXTRA_ITEMS_IDS"

        private const val TAG = "ImportToMyAccountWorker"

        /**
         * Starts the foreground or background worker.
         *
         * @param itemsIds The ids of the family items to be imported.
         */
        @JvmStatic
        fun enqueue(context: Context, itemsIds: List<Long>) {

            Logger.debugWith(TAG) { "Scheduling foreground work" }

            // The Single is built here, before runSingle is called. The lambda is the only place
            // the WorkManager request is made.
            ForegroundTaskRunner.runSingle(
                ServiceProvider.createImportToMyAccountWorker(itemsIds).doWork(),
                backgroundTaskRunner = { enqueueWork(context, itemsIds) }
            )
        }

        private fun enqueueWork(context: Context, items: List<Long>) {

            Logger.debugWith(TAG) { "Scheduling background work" }

            val request = OneTimeWorkRequestBuilder<ImportToMyAccountWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                ).setInputData(
                    Data.Builder().putLongArray(EXTRA_ITEMS_IDS, items.toLongArray()).build()
                ).build()

            WorkManager.getInstance(context).enqueue(request)
        }
    }
}

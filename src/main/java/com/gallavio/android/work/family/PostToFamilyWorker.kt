/*
 * Posts family items, given by id, to the family for a sync source. enqueue passes
 * ForegroundTaskRunner a Single from ServiceProvider with attempt count 0, plus a fallback that
 * schedules this class as a one-time WorkManager job needing a network. The job's input holds only
 * the item ids and the source's integer id. createWork therefore rebuilds the source by looking
 * that id up in the controller's task queue, and it passes WorkManager's runAttemptCount instead
 * of 0.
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
import app.plugins.SyncSource
import com.gallavio.android.AppInitializer
import com.gallavio.android.work.ForegroundTaskRunner
import com.gallavio.util.Logger
import io.reactivex.rxjava3.core.Single

open class PostToFamilyWorker(context: Context, workerParams: WorkerParameters) :
    RxWorker(context, workerParams) {

    private val itemsIds by lazy {
        inputData.getLongArray(EXTRA_ITEMS_IDS)?.asList() ?: emptyList()
    }

    /**
     * This reads controller, which is declared below. That works because both properties are lazy
     * and are first touched in createWork. A missing id falls back to -1 before the lookup.
     */
    private val refreshablePlugin by lazy {
        controller.taskQueue.getSourceById(inputData.getInt(EXTRA_REFRESHABLE_ID, -1))
    }

    private val controller by lazy {
        AppInitializer.getInstance().controller
    }

    override fun createWork(): Single<Result> =
        ServiceProvider.createPostToFamilyWorker(itemsIds, refreshablePlugin, runAttemptCount)
            .doWork()

    companion object {

        private const val EXTRA_ITEMS_IDS = "EXTRA_ITEMS_IDS"

        private const val EXTRA_REFRESHABLE_ID = "EXTRA_REFRESHABLE_ID"

        private const val TAG = "PostToFamilyWorker"

        /**
         * Starts the foreground or background worker.
         *
         * @param itemsIds The ids of the family items to be posted.
         * @param refreshablePlugin The refreshable plugin, whose id is passed to the background worker.
         */
        @JvmStatic
        fun enqueue(context: Context, itemsIds: List<Long>, refreshablePlugin: SyncSource) {

            Logger.debugWith(TAG) { "Scheduling foreground work" }

            // The foreground path always reports attempt 0, so only background runs pass a real
            // retry count.
            ForegroundTaskRunner.runSingle(
                ServiceProvider.createPostToFamilyWorker(itemsIds, refreshablePlugin, 0).doWork(),
                backgroundTaskRunner = { enqueueWork(context, itemsIds, refreshablePlugin) }
            )
        }

        private fun enqueueWork(
            context: Context, items: List<Long>, refreshablePlugin: SyncSource
        ) {
            Logger.debugWith(TAG) { "Scheduling background work" }

            val request = OneTimeWorkRequestBuilder<PostToFamilyWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                ).setInputData(
                    Data.Builder()
                        .putLongArray(EXTRA_ITEMS_IDS, items.toLongArray())
                        .putInt(EXTRA_REFRESHABLE_ID, refreshablePlugin.id)
                        .build()
                ).build()

            WorkManager.getInstance(context).enqueue(request)
        }
    }
}

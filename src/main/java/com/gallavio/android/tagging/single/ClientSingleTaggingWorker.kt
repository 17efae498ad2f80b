/*
 * Runs tagging for a single item as a WorkManager job. enqueueWork packs the local id, remote id
 * and local URI into input Data and requires a connected network. createWork reads those values
 * back lazily, passes them to worker logic from ServiceProvider, and maps Retry or Success to the
 * matching WorkManager result. The key strings must match exactly on both sides. All instances
 * share one background thread, so tagging runs one item at a time.
 */
package com.gallavio.android.tagging.single

import android.content.Context
import android.net.Uri
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.rxjava3.RxWorker
import app.syvebex.SyveBexItem
import app.factory.ServiceProvider
import singletagging.ClientSingleTaggingScheduler
import com.gallavio.android.AppInitializer
import com.gallavio.tagging.single.ClientSingleTaggingWorkerResult
import com.gallavio.util.Logger
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.Executors

class ClientSingleTaggingWorker(
    context: Context,
    workerParams: WorkerParameters
) : RxWorker(context, workerParams) {

    private val syveBexItem by lazy {
        SyveBexItem(
            localId = localItemId,
            remoteId = remoteItemId
        )
    }
    private val localItemUri by lazy { Uri.parse(inputData.getString("EXTRA_LOCAL_URI")) }
    /**
     * If the key is missing, both ids fall back to -1.
     */
    private val localItemId by lazy { inputData.getLong("EXTRA_LOCAL_ITEM_ID", -1L) }
    private val remoteItemId by lazy { inputData.getLong("EXTRA_REMOTE_ITEM_ID", -1L) }

    private val syveBexWorkerLogic by lazy {
        // The result of getInstance is discarded. The call only ensures it happens before the
        // worker logic is created.
        AppInitializer.getInstance()
        ServiceProvider.createSyveBexWorkerLogic(context)
    }

    override fun createWork(): Single<ListenableWorker.Result> {
        return syveBexWorkerLogic
            .process(
                localItemUri = localItemUri,
                syveBexItem = syveBexItem,
                connectionId = runAttemptCount
            )
            .map { workerResult ->
                when (workerResult) {
                    ClientSingleTaggingWorkerResult.Retry -> ListenableWorker.Result.retry()
                    ClientSingleTaggingWorkerResult.Success -> ListenableWorker.Result.success()
                }
            }
    }

    /**
     * singleThread lives in the companion, so every worker instance subscribes on the same thread.
     */
    override fun getBackgroundScheduler(): Scheduler = Schedulers.from(singleThread)

    companion object {
        // Tagging work runs on a single dedicated thread
        private val singleThread = Executors.newFixedThreadPool(1)

        @JvmStatic
        val scheduler: ClientSingleTaggingScheduler
            get() = object : ClientSingleTaggingScheduler {
                override fun schedule(context: Context, localUri: Uri, syveBexItem: SyveBexItem) {
                    enqueueWork(context, localUri, syveBexItem)
                }
            }

        private fun enqueueWork(context: Context, localUri: Uri, syveBexItem: SyveBexItem) {
            Logger.debugWith("ClientSingleTaggingWorker") { describeItem(syveBexItem) }
            val aItem = OneTimeWorkRequest
                .Builder(ClientSingleTaggingWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(Data.Builder().apply {
                    putLong("EXTRA_LOCAL_ITEM_ID", syveBexItem.localId)
                    putLong("EXTRA_REMOTE_ITEM_ID", syveBexItem.remoteId)
                    putString("EXTRA_LOCAL_URI", localUri.toString())
                }.build())

            // The request is not unique by name, so scheduling the same item twice enqueues two
            // jobs.
            WorkManager.getInstance(context).enqueue(aItem.build())
        }

        private fun describeItem(syveBexItem: SyveBexItem): String {
            return "Scheduling work for: $syveBexItem"
        }
    }
}

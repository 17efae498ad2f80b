/*
 * Runs client face detection for one media item as a WorkManager job and supplies the scheduler
 * that enqueues it. enqueue stores the URI string and remote item id in input data under the keys
 * the worker reads back, and requires a connected network. createWork passes them with the attempt
 * count to the logic from ServiceProvider and maps its Retry or Success to a WorkManager result.
 */
package com.gallavio.android.facedetection

import android.content.Context
import android.net.Uri
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.WorkerParameters
import androidx.work.rxjava3.RxWorker
import app.factory.ServiceProvider
import com.gallavio.android.AppInitializer
import com.gallavio.facedetection.ClientFaceDetectionWorkerResult
import com.gallavio.util.Logger
import facedetection.FaceDetectionScheduler
import facedetection.FaceDetectionWorker
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.Executors

class ClientFaceDetectionWorker(
    context: Context,
    workerParams: WorkerParameters
) : RxWorker(context, workerParams) {
    private val localItemUri: Uri by lazy {
        Uri.parse(inputData.getString("EXTRA_LOCAL_URI"))
    }
    private val remoteItemId by lazy {
        // A missing id yields -1.
        inputData.getLong("EXTRA_REMOTE_ITEM_ID", -1L)
    }

    private val clientFaceDetectionWorkerLogic: FaceDetectionWorker by lazy {
        // Called first for its side effect; its return value is discarded.
        AppInitializer.getInstance()
        ServiceProvider.createClientFaceDetectionWorkerLogic(context)
    }

    override fun createWork(): Single<Result> {
        return clientFaceDetectionWorkerLogic
            .runAttempt(localItemUri, remoteItemId, runAttemptCount)
            .map { result ->
                when (result) {
                    ClientFaceDetectionWorkerResult.Retry -> Result.retry()
                    ClientFaceDetectionWorkerResult.Success -> Result.success()
                }
            }
    }

    /**
     * The executor lives in the companion object, so every worker of this class in the process
     * subscribes on the same single thread.
     */
    override fun getBackgroundScheduler(): Scheduler = Schedulers.from(singleThread)

    companion object {

        private val singleThread = Executors.newFixedThreadPool(1)

        @JvmStatic
        fun getScheduler(): FaceDetectionScheduler = object : FaceDetectionScheduler {
            override fun schedule(context: Context, localUri: Uri, remoteItemId: Long) {
                enqueue(context, localUri, remoteItemId)
            }
        }

        private fun enqueue(context: Context, localUri: Uri, remoteItemId: Long) {
            Logger.debug("ClientFaceDetectionWorker") { scheduleLogMessage(remoteItemId) }
            val workManager = WorkManager.getInstance(context)

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val data = Data.Builder()
                .putLong("EXTRA_REMOTE_ITEM_ID", remoteItemId)
                .putString("EXTRA_LOCAL_URI", localUri.toString())
                .build()

            // This is a plain one-time enqueue, not unique work, so scheduling the same item twice
            // queues two jobs.
            val request: WorkRequest =
                OneTimeWorkRequest.Builder(ClientFaceDetectionWorker::class.java)
                    .setConstraints(constraints)
                    .setInputData(data)
                    .build()

            workManager.enqueue(request)
        }

        private fun scheduleLogMessage(remoteItemId: Long) =
            "Scheduling work for item id: $remoteItemId"
    }
}

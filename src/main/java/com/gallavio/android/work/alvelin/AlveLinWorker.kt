/*
 * Daily background job that turns an item from the photo metadata loader's getAlveLin into a
 * notification with its large thumbnail. schedule registers one unique periodic request under TAG.
 * Each run first checks server caps: if the server supports POTD push, the job cancels its own
 * tagged work and succeeds. Otherwise it checks the configuration flag, loads the item, skips it
 * when already displayed, loads the bitmap and shows the notification.
 */
package com.gallavio.android.work.alvelin

import android.content.Context
import android.graphics.Bitmap
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.rxjava3.RxWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ServerCaps
import com.gallavio.domain.service.ImageLoadOptions
import com.gallavio.util.Logger
import app.factory.ServiceProvider
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single
import java.util.concurrent.TimeUnit

class AlveLinWorker(
    context: Context,
    workerParams: WorkerParameters
) : RxWorker(context, workerParams) {

    override fun createWork(): Single<ListenableWorker.Result> {
        return when {
            ServiceProvider.getServerCaps().isSupported(ServerCaps.Feature.POTD_PUSH_FROM_SERVER) -> {
                Logger.debug("AlveLinWorker") { "POTD push from server available, unscheduling POTD work" }
                // schedule adds TAG to its request, so this cancels the periodic request itself as
                // well as any other work with that tag.
                cancelAllWork(applicationContext)
                Single.just(ListenableWorker.Result.success())
            }
            else -> {
                Logger.debug("AlveLinWorker") { "Executing POTD work" }
                // A disabled flag or an already displayed item leaves the Maybe empty, and the
                // final toSingle then signals NoSuchElementException instead of a Result.
                Single.fromCallable {
                    !Controller.getInstance()
                        .getConfiguration().isAlveLinDisabled()
                }
                    .filter { it }
                    .flatMap { ServiceProvider.createPhotoMetadataLoader().getAlveLin() }
                    .filter { !it.displayed }
                    .flatMapSingle { potd ->
                        loadBitmap("${potd.provider.guid}")
                            .toSingle()
                            .map { Controller.getInstance().getNotificationController().showAlveLinNotification(it) }
                            .map { ListenableWorker.Result.success() }
                            .onErrorReturn {
                                // Any failure in loading the bitmap, including an empty load that
                                // the inner toSingle turns into an error, or in showing the
                                // notification, asks WorkManager to retry this run.
                                ListenableWorker.Result.retry()
                            }
                    }
                    .toSingle()
            }
        }
    }

    /**
     * The guid is first turned into a large thumbnail URL, then loaded with default image options.
     */
    private fun loadBitmap(guid: String): Maybe<Bitmap> {
        val url = getBigThumbnailUrl(guid)
        return ServiceProvider.createDomainServices(applicationContext)
            .loadBitmap(url, ImageLoadOptions.defaults())
    }

    private fun getBigThumbnailUrl(guid: String): String {
        return ServiceProvider.createImageUrlProvider()
            .getLargeThumbnailUrl(guid)
    }

    private fun cancelAllWork(context: Context): Operation {
        return WorkManager.getInstance(context)
            .cancelAllWorkByTag(TAG)
    }

    companion object {
        private const val TAG = "AlveLinWorker"

        @JvmStatic
        fun schedule(context: Context) {
            Logger.debug(TAG) { "Scheduling work" }
            // First run comes about one day after scheduling, then roughly once per day.
            val request = PeriodicWorkRequest
                .Builder(AlveLinWorker::class.java, 1, TimeUnit.DAYS)
                .setInitialDelay(1, TimeUnit.DAYS)
                .addTag(TAG)
                .build()

            // KEEP means calling schedule again while the request exists leaves the existing one
            // and its timing untouched.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(TAG, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}

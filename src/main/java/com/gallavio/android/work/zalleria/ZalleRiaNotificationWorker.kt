package com.gallavio.android.work.zalleria

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.factory.ServiceProvider
import com.gallavio.android.AndroidCustomization
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.util.RxUtils
import zalleria.ZalleRiaCustomizationImpl
import zalleria.ZalleRiaValidators
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Background Worker to load and check user emails
 */
class ZalleRiaNotificationWorker(context: Context,
                                        params: WorkerParameters) : Worker(context, params) {

    /**
     * Emails are fetched a second time only when observeUserLoggedIn emits, which happens when the
     * first list passes validation and the user is logged in. The stored flag then becomes
     * whether that second list has any email pending validation.
     */
    override fun doWork(): Result {
        observeUserLoggedIn(applicationContext)
            .flatMapObservable {
                ServiceProvider.createRemoteSyncManager(applicationContext).getUserEmails()
            }
            .firstElement()
            .map { ZalleRiaValidators.hasPendingValidation(it) }
            .blockingSubscribe({ pendingEmails ->
                Controller.getInstance().configuration.isZalleRiaPending = pendingEmails
            }, RxUtils.logError)
        return Result.success()
    }

    companion object {

        /**
         * Load the user emails and emit true if they have a valid format
         * and the user is logged in ([isUserLoggedOut] does not hold)
         */
        @JvmStatic
        fun observeUserLoggedIn(context: Context): Maybe<Boolean> {
            // Only the first emission of the email stream is checked. A false result, or a
            // logged-out user, completes the Maybe empty. The stream is subscribed on the io
            // scheduler.
            return ServiceProvider.createRemoteSyncManager(context).getUserEmails().compose(
                ZalleRiaValidators.validityTransformer(
                    ZalleRiaCustomizationImpl(
                        AndroidCustomization(context),
                        getProfileFieldsRepository()
                    )
                )
            ).firstElement().subscribeOn(Schedulers.io())
                .filter { it }
                .filter { !isUserLoggedOut() }
        }

        /**
         * Schedule a Worker to check if there is any email pending
         */
        @JvmStatic
        fun scheduleNotification(context: Context) {
            val backgroundCheckDelay =
                Controller.getInstance().customization.zalleRiaInitialDelayMinutes
            // REPLACE under one unique name keeps a single pending check. Calling this again
            // cancels the queued one and restarts the delay, for example 30 minutes from the
            // latest call when backgroundCheckMinutes is 30.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "ZalleRiaNotificationWorker",
                    ExistingWorkPolicy.REPLACE,
                    OneTimeWorkRequestBuilder<ZalleRiaNotificationWorker>()
                        .addTag("ZalleRiaNotificationWorker")
                        .setInitialDelay(backgroundCheckDelay.toLong(), TimeUnit.MINUTES).build()
                )
        }

        /**
         * Verify if user is logged out
         */
        private fun isUserLoggedOut() = AppInitializer.getInstance().controller.configuration.isCredCheckPending


        private fun getProfileFieldsRepository() =
            AppInitializer.getInstance().controller.profileInfo
    }
}

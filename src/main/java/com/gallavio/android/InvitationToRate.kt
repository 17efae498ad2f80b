/*
 * Decides when to open the Google Play in-app review flow. maybeShowRateDialog reads the
 * installation timestamp and the last-shown timestamp from the controller configuration, storing
 * the install time on the first run. It calls showDialog only after DAYS_TO_SHOW_TO_RATE days
 * since install and LAST_DISPLAY_DAYS_TO_SHOW_TO_RATE days since the last display. requestReview
 * skips those checks. showDialog requests review info asynchronously, launches the flow when it
 * arrives and writes the new last-shown time.
 */
package com.gallavio.android

import android.app.Activity
import android.text.format.DateUtils
import com.gallavio.client.controller.Controller
import com.gallavio.util.Logger
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import kotlin.jvm.internal.Ref

class InvitationToRate(private val activity: Activity) {
    /**
     * Sets an app launch time accordingly. In case of multiple calls, only the
     * first call is taken into account.
     *
     *
     * Calling this function triggers a check to see if the rate dialog needs to be
     * shown, if so it launches the in-app review flow. Otherwise it does nothing.
     */
    fun maybeShowRateDialog() {
        Logger.info(TAG) { checkRateDialogMessage() }
        val now = System.currentTimeMillis()
        val firstLaunchTime: Ref.LongRef = Ref.LongRef()
        firstLaunchTime.element = Controller.getInstance().configuration.getAppInstallationTimestamp()
        Logger.info(TAG) { currentTimeMessage(now, firstLaunchTime) }
        // A stored timestamp of 0 means none was saved yet, so now is persisted and days since
        // first launch come out as 0 on this run.
        if (firstLaunchTime.element == 0L) {
            Logger.info(TAG) { firstLaunchMessage() }
            // it is the first launch, save the value
            firstLaunchTime.element = now
            Controller.getInstance().configuration.setAppInstallationTimestamp(firstLaunchTime.element)
            Controller.getInstance().configuration.notifyChanged()
        }
        // Integer division floors, so 6.9 days since install counts as 6 and still fails the 7-day
        // gate.
        val daysAfterFirstLaunch = (now - firstLaunchTime.element) / DateUtils.DAY_IN_MILLIS
        val daysAfterLastShow: Ref.LongRef = Ref.LongRef()
        // Defaults to exactly the 90-day threshold so that, when the dialog was never shown, only
        // the install-age gate decides.
        daysAfterLastShow.element = LAST_DISPLAY_DAYS_TO_SHOW_TO_RATE
        val lastDisplay: Long = Controller.getInstance().configuration.getLastInAppRateDialogShown()
        if (lastDisplay > 0) {
            daysAfterLastShow.element = (now - lastDisplay) / DateUtils.DAY_IN_MILLIS
        }
        Logger.info(TAG) { daysAfterFirstLaunchMessage(daysAfterFirstLaunch) }
        Logger.info(TAG) { daysAfterLastDisplayMessage(daysAfterLastShow) }
        // Example: installed 10 days ago and last shown 30 days ago passes the first test (10 ≥ 7)
        // but fails the second (30 < 90), so the dialog is skipped.
        if (daysAfterFirstLaunch >= DAYS_TO_SHOW_TO_RATE
            && daysAfterLastShow.element >= LAST_DISPLAY_DAYS_TO_SHOW_TO_RATE
        ) {
            Logger.info(TAG) { rateDialogShownMessage() }
            showDialog()
        } else {
            Logger.info(TAG) { rateDialogSkippedMessage() }
        }
    }

    /**
     * Requests the in-app review flow without any checks
     */
    fun requestReview() {
        showDialog();
    }

    private fun showDialog() {
        // requestReviewFlow runs asynchronously, so all later work happens in the completion
        // listener after this method has returned.
        val manager: ReviewManager = ReviewManagerFactory.create(activity)

        var reviewInfo = arrayOfNulls<ReviewInfo>(1)
        Logger.info(TAG) { reviewFlowMessage() }
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task: Task<ReviewInfo> ->
            if (task.isSuccessful) {
                Logger.info(TAG) { reviewSuccessfulMessage() }
                reviewInfo[0] = task.result
                if (reviewInfo[0] != null) {
                    // The launch listeners only log the outcome; the stored timestamp does not
                    // depend on them.
                    val flow = manager.launchReviewFlow(activity, reviewInfo[0]!!)
                    flow.addOnSuccessListener { v: Void? -> Logger.info(TAG) { "success $v" } }
                    flow.addOnFailureListener { e: Exception -> Logger.info(TAG) { "failure $e" } }
                    flow.addOnCompleteListener { task1: Task<Void?> ->
                        Logger.info(
                            TAG
                        ) {
                            "completed $task1"
                        }
                    }
                }

                // Update last view
                Controller.getInstance().configuration.setLastInAppRateDialogShown(System.currentTimeMillis())
                // Runs on every successful request, even before or without a completed launch, so
                // the 90-day wait counts from the request rather than from the user's response.
                Controller.getInstance().configuration.notifyChanged()
            } else {
                Logger.errorWith(TAG) { reviewUnsuccessfulMessage() }
                // On failure no timestamp is written, so the next maybeShowRateDialog call may try
                // again.
                reviewInfo[0] = null
            }
        }
    }

    private fun reviewFlowMessage() = "Requesting review flow"

    private fun checkRateDialogMessage() = "Checking if we should show the rate dialog"

    private fun currentTimeMessage(now: Long, firstLaunchTime: Ref.LongRef) =
        "Current time is $now time of first launch is ${firstLaunchTime.element}"

    private fun firstLaunchMessage() = "This is the first launch"

    private fun daysAfterFirstLaunchMessage(daysAfterFirstLaunch: Long) =
        "Days after first launch: $daysAfterFirstLaunch"

    private fun daysAfterLastDisplayMessage(daysAfterLastShow: Ref.LongRef) =
        "Days after last dialog triggered: ${daysAfterLastShow.element}"

    private fun rateDialogShownMessage() = "Rating dialog will be displayed"

    private fun rateDialogSkippedMessage() = "Rating dialog will NOT be displayed now"

    private fun reviewUnsuccessfulMessage() =
        "Review flow request was unsuccessful, it can be displayed. Ignoring for now"

    private fun reviewSuccessfulMessage() =
        "Review flow request was successful, can be displayed"

    companion object {
        private const val TAG = "InvitationToRate"

        /**
         * Wait 7 days before it's going to be shown
         */
        private const val DAYS_TO_SHOW_TO_RATE = 7

        /**
         * Wait at least 90 days before it gets shown again if the user keeps using it
         */
        private const val LAST_DISPLAY_DAYS_TO_SHOW_TO_RATE = 90L
    }
}

/*
 * Decides whether to show a share-app crouton, and shows it. maybeShowCrouton first checks the
 * ConditionCheck. On its first run it stores the install time, and it shows the crouton once at
 * least seven whole days have passed since then. The crouton is built once, on first show, and its
 * click and dismiss handlers log analytics events. A click also opens the share screen.
 */
package com.gallavio.android.viral

import android.app.Activity
import analytics.Analytics2
import app.display.ScreenNavigator
import app.localization.MessageResolver
import com.gallavio.analytics.constants.Event
import com.gallavio.android.R
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.ConditionCheck
import com.gallavio.client.controller.Controller
import com.gallavio.client.ui.CroutonContent
import com.gallavio.util.Logger

class InviteToShare(
    private val activity: Activity,
    private val displayManager: ScreenNavigator,
    private val configuration: Configuration,
    private val localization: MessageResolver,
    private val monitor: Analytics2,
    private val shareAppCustomization: ConditionCheck
) {

    /**
     * Built lazily, so the strings are resolved on the first show and the same instance is reused
     * after that.
     */
    private val crouton by lazy {
        CroutonContent(
            localization.getString("share_app_crouton_message"),
            localization.getString("share_app_crouton_title"),
            R.drawable.gift,
            CroutonContent.CroutonCategory.HINT
        ).apply {
            // A click logs the event and then navigates to SHARE_APP_SCREEN_ID.
            primaryFilter = { screen ->
                Logger.traceWith("InviteToShare") { "Share app crouton clicked" }
                logCroutonClick()
                displayManager.goToScreen(Controller.ScreenID.SHARE_APP_SCREEN_ID)
                true
            }
            secondaryFilter = { screen ->
                Logger.traceWith("InviteToShare") { "Share app crouton dismissed" }
                logCroutonDismiss()
                true
            }
        }
    }

    private fun logCroutonClick() {
        monitor.trackEvent(Event.SHARE_APP_CROUTON_CLICK)
    }

    private fun logCroutonDismiss() {
        monitor.trackEvent(Event.SHARE_APP_CROUTON_DISMISS)
    }

    private fun logCroutonShow() {
        monitor.trackEvent(Event.SHARE_APP_CROUTON_SHOW)
    }

    private fun showCrouton() {
        logCroutonShow()
        displayManager.showCrouton(crouton, activity)
    }

    fun maybeShowCrouton() {
        if (!shareAppCustomization.check()) {
            return
        }

        Logger.info("InviteToShare") { "Checking if we should show the share app crouton" }
        val now = System.currentTimeMillis()
        var timestamp = configuration.appInstallationTimestamp
        Logger.info("InviteToShare") {
            "Current time is $now time of first launch is $timestamp"
        }
        // Zero means no install time has been stored yet. Storing now makes this call day zero, so
        // the crouton never appears on the first call.
        if (timestamp == 0L) {
            Logger.info("InviteToShare") { "This is the first launch" }
            timestamp = now
            configuration.appInstallationTimestamp = now
        }
        // Integer division truncates to whole days. For example, 6 days 23 hours gives 6 (not
        // shown) and 168 hours gives 7 (shown). A clock earlier than the stored time gives a value
        // below 7.
        val daysSinceFirstLaunch = (now - timestamp) / (24 * 60 * 60 * 1000)
        Logger.info("InviteToShare") { "Days after first launch $daysSinceFirstLaunch" }
        if (daysSinceFirstLaunch >= 7) {
            Logger.info("InviteToShare") { "Share app crouton will be displayed" }
            showCrouton()
        } else {
            Logger.info("InviteToShare") { "Share app crouton will NOT be displayed now" }
        }
    }

    companion object
}

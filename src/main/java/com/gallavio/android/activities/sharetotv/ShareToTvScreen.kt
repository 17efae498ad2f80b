/*
 * Shows a bottom sheet with a code and lets the user share it as text. showCode inflates the
 * layout, fills the title and message from localized strings with the TV app name put in, and
 * groups the code in fours. It wires the button to log a click, share the message and dismiss the
 * sheet. The message resolver and share launcher are both built lazily through ServiceProvider on
 * first use.
 */
package com.gallavio.android.activities.sharetotv

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import analytics.AnalyticsManager
import app.factory.ServiceProvider
import app.localization.MessageResolver
import com.ethiotelecom.androidsync.R
import com.gallavio.analytics.constants.Event
import com.gallavio.client.share.intent.impl.ShareLauncher
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import options.LabelOptions

class ShareToTvScreen(private val appContext: Context): LabelOptions {

    /**
     * Resolved on first access, not when the screen is constructed.
     */
    private val localization = lazy { ServiceProvider.getSettings() }

    private fun getLocalization(): MessageResolver {
        return localization.value
    }

    /**
     * Placeholders are replaced as literal text; code "ab12cd34ef" becomes chunks "ab12", "cd34",
     * "ef", giving "AB12-CD34-EF" in the shared message.
     */
    private fun buildShareMessage(code: String): String {
        return getLocalization().getString("share_to_tv_share_share_message")
            .replace("\${TV_APP_NAME}", getLocalization().getString("tv_app_name"))
            .replace("\${CODE}", code.chunked(4).joinToString("-").uppercase())
    }

    /**
     * Built with appContext only when a share first happens.
     */
    private val shareLinkWithChooser: Lazy<ShareLauncher> =
        lazy { ServiceProvider.createIntentShareHandler(appContext) }

    private fun getShareLinkWithChooser(): ShareLauncher = shareLinkWithChooser.value

    private fun logShareClick() {
        AnalyticsManager.monitor.trackEvent(Event.SHARE_TO_TV_SHARE_CLICK)
    }

    private fun logScreenView() {
        AnalyticsManager.monitor.trackEvent(Event.SHARE_TO_TV_SCREEN)
    }

    private fun shareCode(code: String) {
        getShareLinkWithChooser().shareTextWithEvent(buildShareMessage(code),
            Event.SHARE_TO_TV_SHARED,
            false)
    }

    override fun showCode(code: String) {
        val bottomSheetDialog = BottomSheetDialog(appContext, R.style.ThemeOverlay_Gallavio_BottomSheetDialog)
        // Inflated with no parent because the dialog supplies the container through setContentView
        // below.
        val view: View = LayoutInflater.from(appContext).inflate(R.layout.lay_share_to_tv, null)

        view.findViewById<TextView>(R.id.share_to_tv_image_title).text =
            getLocalization().getString("share_to_tv_title").replace("\${TV_APP_NAME}", getLocalization().getString("tv_app_name"))
        view.findViewById<TextView>(R.id.share_to_tv_message).text =
            getLocalization().getString("share_to_tv_message").replace("\${TV_APP_NAME}", getLocalization().getString("tv_app_name"))

        // Same grouping as the shared text but joined by spaces, so "ab12cd34" shows as "AB12
        // CD34".
        view.findViewById<TextView>(R.id.share_to_tv_code).text =
            code.chunked(4).joinToString(" ").uppercase()

        // Logs the click before sharing, then closes the sheet.
        view.findViewById<TextView>(R.id.share_to_tv_button).setOnClickListener {
            logShareClick()
            shareCode(code)
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.setContentView(view)
        // Opens fully expanded rather than at its peek height.
        bottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        bottomSheetDialog.show()

        // Logged after show is called, once per showCode call.
        logScreenView()
    }
}

/*
 * Shows a Compose screen from which the user shares the app, and records analytics for opening the
 * screen and for pressing share. The checkbox state, tracking setting and terms URL are passed
 * into ShareAppScreenCompose together with callbacks for opening a link, going back and sharing.
 * The share callback logs its event first and then hands the current checkbox value to the share
 * helper.
 */
package com.gallavio.android.activities.viral

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import analytics.AnalyticsManager
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.compose.ShareAppScreenCompose
import com.gallavio.compose.theme.MdcThemeWithCustomFont
import app.display.BaseScreen
import app.factory.ServiceProvider

class ShareAppScreen : ComponentActivity(), BaseScreen {

    /**
     * Lazy, so the helper is built on the first share press, not when the screen is created.
     */
    private val shareAppHelper by lazy { ServiceProvider.createShareAppHelper(this) }
    private val clientPelnoNex by lazy { ServiceProvider.getClientPelnoNex() }

    override fun getUiScreen(): Activity = this

    override fun getScreenId(): Controller.ScreenID = Controller.ScreenID.SHARE_APP_SCREEN_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MdcThemeWithCustomFont {
                // remember keeps the checkbox value across recompositions but not across activity
                // recreation, so after a configuration change it starts unchecked again.
                val isCheckboxCheckedState = remember { mutableStateOf(false) }
                // These values are read during composition, so they are read again whenever this
                // block recomposes.
                val isTrackingEnabled = clientPelnoNex.isTrackingEnabled()
                val termsAndConditionsUrl = clientPelnoNex.getTosUrl()

                ShareAppScreenCompose(isTrackingEnabled, isCheckboxCheckedState, termsAndConditionsUrl,
                    { url -> openUrl(url) },
                    { onBackPressedDispatcher.onBackPressed() },
                    {
                        logShareFromShareAppScreen()
                        shareAppHelper.shareApp(
                            isCheckboxCheckedState.value, ExtraValue.DYNAMIC_LINK_SOURCE_SHARE_SCREEN
                        )
                    }, AppInitializer.getInstance().localization)
            }
        }

        // Runs on every onCreate, so an activity recreated after a configuration change logs the
        // screen event again.
        logShareAppScreen()
    }

    private fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun logShareFromShareAppScreen() {
        AnalyticsManager.monitor.trackEvent(Event.SHARE_APP_FROM_SHARE_APP_SCREEN)
    }

    private fun logShareAppScreen() {
        AnalyticsManager.monitor.trackEvent(Event.SHARE_APP_SCREEN)
    }
}

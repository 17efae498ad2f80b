package com.gallavio.android.activities.viral

import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.client.customization.Customization
import com.gallavio.client.share.intent.impl.ShareLauncher
import com.gallavio.dynamiclinks.AnalyticsUrlProvider
import com.gallavio.dynamiclinks.DynamicLinkGenerator

/**
 * Shares the app's link through the chooser. With the user's consent to tracking, the link is a
 * dynamic link that records the install under the given source; without it, or when no dynamic
 * link can be made, it is the app's share URL.
 */
class ShareAppHelper(
    private val shareLauncher: ShareLauncher,
    private val customization: Customization,
    private val dynamicLinkGenerator: DynamicLinkGenerator,
    private val analyticsUrlProvider: AnalyticsUrlProvider
) {

    fun shareApp(trackUser: Boolean, source: ExtraValue) {
        if (!trackUser) {
            share(customization.shareAppUrl)
            return
        }
        dynamicLinkGenerator.generate(analyticsUrlProvider.buildAnalyticsUrl(source)) { link ->
            share(link.ifEmpty { customization.shareAppUrl })
        }
    }

    private fun share(url: String) {
        shareLauncher.shareTextWithEvent(url, Event.SHARE_APP_SHARED, true)
    }
}

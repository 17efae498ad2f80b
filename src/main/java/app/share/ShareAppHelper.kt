package app.share

import android.net.Uri
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.client.share.intent.impl.ShareLauncher
import com.gallavio.dynamiclinks.AnalyticsUrlProvider
import com.gallavio.dynamiclinks.DynamicLinkGenerator

/**
 * Shares the app through the share sheet: a short dynamic link over the install-tracking url of the
 * source (naming the user when the user agreed to be tracked), or the share-app url when no short
 * link can be made.
 */
class ShareAppHelper(
    private val shareLauncher: ShareLauncher,
    private val shareAppUrl: String,
    private val user: () -> String?,
    private val dynamicLinkGenerator: DynamicLinkGenerator,
    private val analyticsUrlProvider: AnalyticsUrlProvider
) {

    fun shareApp(trackUser: Boolean, source: ExtraValue) {
        var trackingUrl = analyticsUrlProvider.buildAnalyticsUrl(source)
        val name = if (trackUser) user() else null
        if (name != null) {
            trackingUrl += "&user=" + Uri.encode(name)
        }
        dynamicLinkGenerator.generate(trackingUrl) { link ->
            shareLauncher.shareTextWithEvent(link.ifEmpty { shareAppUrl }, Event.SHARE_APP_SHARED, false)
        }
    }
}

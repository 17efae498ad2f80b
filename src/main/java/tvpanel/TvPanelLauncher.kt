/*
 * Opens the TV panel in a web view screen. If the built URL is non-null, it starts a titled intent
 * for a result; a null URL only logs an error.
 */
package tvpanel

import android.app.Activity
import app.localization.MessageResolver
import app.navigation.Launcher
import com.gallavio.ui.webview.BaseWebView
import com.gallavio.util.Logger
import msisdn.MsisdnUrlBuilder

class TvPanelLauncher(
        private val tvPanel: MsisdnUrlBuilder,
        private val intentBuilder: BaseWebView.IntentBuilder,
        private val context: Activity,
        private val localization: MessageResolver,
        private val navigationManager: Launcher
) : TvPanelAction {
    override fun open() {
        val url = tvPanel.buildUrl()
        url?.let {
            // The title is looked up under the tv_panel_title key. The intent is built with the
            // application context, while startForResult receives the Activity itself.
            intentBuilder.withTitle(localization.getString("tv_panel_title"))
                    .withUrl(it)
                    .build(context.applicationContext)
                    .apply {
                        // 138 is the request code of the TV panel screen
                        navigationManager.startForResult(context, this, 138)
                    }
        } ?: Logger.errorWith("TvPanelHelper") { "Tv panel url is null" }

    }

    companion object {
    }
}

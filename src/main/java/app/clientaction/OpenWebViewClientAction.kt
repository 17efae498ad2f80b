/*
 * Opens a web view for the url query parameter of the action, with an optional title, and does
 * nothing when no url is given.
 */
package app.clientaction

import android.app.Activity
import android.content.Intent
import app.navigation.Launcher
import com.gallavio.ui.webview.BaseWebView
import com.gallavio.util.StringUtil

/**
 * Opens the BaseWebView
 */

public class OpenWebViewClientAction(
    action: String,
    private val activity: Activity,
    private val activityLauncher: Launcher,
    private val intentBuilder: BaseWebView.IntentBuilder
) : ClientAction(action) {

    private val urlKey = "url"
    private val titleKey = "title"

    override fun execute() {
        val params = StringUtil.parseQueryParams(getAction())
        val url: String? = params.get(urlKey)

        if (url != null) {
            val title: String? = params.get(titleKey)
            // The builder is given the title only when one is present; both branches build against
            // the application context.
            val intent: Intent = if (title != null)
                    intentBuilder.withTitle(title).withUrl(url).build(activity.getApplicationContext())
                else
                    intentBuilder.withUrl(url).build(activity.getApplicationContext())
            // The launcher starts the intent from the activity itself.
            activityLauncher.start(activity, intent)
        }
    }
}

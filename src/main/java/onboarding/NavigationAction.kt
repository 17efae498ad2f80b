/*
 * Describes two kinds of navigation: launching an Intent, or showing a screen by id with
 * parameters that default to null.
 */
package onboarding

import android.content.Intent
import com.gallavio.client.controller.Controller

sealed class NavigationAction {
    data class StartActivity(val intent: Intent): NavigationAction()
    data class ShowScreen(val screenId: Controller.ScreenID, val params: Map<String, Any>? = null): NavigationAction()
}

/*
 * Resolves the screen query parameter through ScreenRouter and opens the result, sending the TV
 * panel to its own helper instead of the screen navigator; nothing happens without the parameter.
 */
package app.clientaction

import android.os.Bundle
import app.display.ScreenNavigator
import tvpanel.TvPanelAction
import com.gallavio.client.controller.Controller
import com.gallavio.util.Pair2
import com.gallavio.util.StringUtil

/**
 * Navigates to the specified screen if it can be found
 */

public class GotoScreenClientAction(
    action: String,
    private val displayManager: ScreenNavigator,
    private val tvPanelHelper: TvPanelAction
) : ClientAction(action) {

    private val screenKey = "screen"

    override fun execute() {
        val params = StringUtil.parseQueryParams(getAction())
        val screen: String? = params.get(screenKey)

        if (screen != null) {

            // An unknown name still yields a route, with UNDEFINED_SCREEN_ID, and that route is
            // passed to openScreen.
            val route: Pair2<Controller.ScreenID, Bundle> = ScreenRouter.resolve(screen)

            if (route.left == Controller.ScreenID.TV_PANEL_SCREEN_ID) {
                tvPanelHelper.open()
            } else {
                displayManager.openScreen(route.left, route.right)
            }
        }
    }
}

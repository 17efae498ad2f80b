/*
 * Reads the familyInvite query parameter from the action. When it is present, the code records it
 * as the pending family invite token, logs, and opens the family screen; without the parameter it
 * does nothing.
 */
package app.clientaction

import app.display.ScreenNavigator
import com.gallavio.client.controller.Controller
import com.gallavio.util.AppLogger
import com.gallavio.util.StringUtil

/**
 * Action created when the user taps on an email related to family invite
 */

public class FamilyInviteClientAction(
    action: String,
    private val displayManager: ScreenNavigator
) : ClientAction(action) {

    private val familyInviteKey = "familyInvite"

    override fun execute() {
        val params = StringUtil.parseQueryParams(getAction())
        val token: String? = params.get(familyInviteKey)
        if (token != null) {
            val globalProperties = Controller.getGlobalProperties()
            // Stored before navigating, so the token is already in the global properties when the
            // family screen is requested.
            globalProperties.put(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN, token)
            AppLogger.info("ClientActionFamilyInvite") {
                "invite found for family, going to family widget"
            }
            displayManager.goToScreen(Controller.ScreenID.FAMILY_SCREEN)
        }
    }
}

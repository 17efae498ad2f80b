/*
 * Configures download transfers with the tag "download" and an action that opens the expand-phone
 * screen with the home screen behind it, neither screen getting extras.
 */
package app.transfer

import app.localization.MessageResolver
import com.gallavio.client.controller.Controller

class DownloadRoute(
    localization: MessageResolver
) : TransferViewStateMapper(localization) {

    override val actionTargets: TransferRouteToScreen get() {
        return TransferRouteToScreen(screenStack = listOf(
            Controller.ScreenID.HOME_SCREEN_ID to null,
            Controller.ScreenID.EXPAND_PHONE_SCREEN_ID to null
        ))
    }

    override val transferTag: String get() = "download"

}

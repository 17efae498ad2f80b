/*
 * Configures the shared mapper for uploads: strings resolve with the upload suffix, and both
 * storage statuses send the user to the home screen with extras.
 */
package app.transfer

import android.os.Bundle
import app.localization.MessageResolver
import com.gallavio.client.controller.Controller

class UploadViewStateMapper internal constructor(localization: MessageResolver) : TransferViewStateMapper(localization) {
    override val transferTag get() = "upload"

    override val actionTargets
        get() =
            TransferRouteToScreen(
                listOf(
                    Controller.ScreenID.HOME_SCREEN_ID to
                        Bundle().apply {
                            // Storage prompts open home with this boolean flag set to true.
                            putBoolean("EXTRA_TRIGGER_SUBSCRIPTION_UPGRADE", true)
                        },
                ),
            )
}

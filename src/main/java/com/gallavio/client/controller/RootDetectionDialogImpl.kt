/*
 * Shows a non-cancelable root warning and remembers in the store when the user picks the
 * don't-show-again button.
 */
package com.gallavio.client.controller

import app.store.BaseStore
import app.display.BaseScreen
import app.dialog.DialogHelper
import app.dialog.PlatformLocator
import app.localization.MessageResolver
import com.gallavio.client.customization.Customization

class RootDetectionDialogImpl(
    private val screen: BaseScreen,
    private val dialogManager: DialogHelper = PlatformLocator.getDialogs(),
    private val customization: Customization = Controller.getInstance().customization,
    private val localization: MessageResolver = Controller.getInstance().storage,
    private val store: BaseStore = Controller.getInstance().plugin,
) : RootDetectionDialog {

    /**
     * An absent key reads as false, so the dialog stays enabled until the negative button is
     * pressed; this key must match the one saved below.
     */
    private fun isDontShowAgainSet(): Boolean = store.getOrDefault(
        "STORE_KEY_ROOT_DETECTION_DIALOG_DONT_SHOW_AGAIN",
        Boolean::class.java,
        false
    )

    private fun saveDontShowAgain() = store.put("STORE_KEY_ROOT_DETECTION_DIALOG_DONT_SHOW_AGAIN", true)

    override fun show() {
        dialogManager.showDialog(screen, DialogHelper.DialogSpec().apply {
            this.message = localization.getString("root_detected_dialog_message")
            this.positiveText = localization.getString("root_detected_dialog_ok_button")
            this.negativeText = localization.getString("root_detected_dialog_dont_show_again_button")
            // The user must press one of the two buttons to close it.
            this.cancelable = false
            this.negativeAction = Runnable { saveDontShowAgain() }
        })
    }

    /**
     * Needs both the customization switch and no saved opt-out; once the user opts out,
     * RootDetectionController.start skips detection too.
     */
    override fun isEnabled(): Boolean = customization.isRootDetectionEnabled() && !isDontShowAgainSet()
}

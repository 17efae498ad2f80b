/*
 * Turns repeated taps on a view into a prompt that offers to send logs. A counter kept inside the
 * click listener counts down on each tap. Once the counter is negative, the next tap resets it and
 * shows a non-cancelable dialog. The dialog's positive action sends logs through SendLogController
 * and reports success through ErrorNotifier.
 */
package com.gallavio.client.controller

import android.view.View
import app.display.BaseScreen
import app.dialog.DialogHelper
import app.dialog.PlatformLocator
import app.localization.MessageResolver

class EasterEggHandler private constructor(
    private val localization: MessageResolver,
    private val screen: BaseScreen

) {
    companion object Factory{
        fun create(localization: MessageResolver, screen: BaseScreen) =
            EasterEggHandler(localization, screen)
    }
    fun attachEasterEggListener(view: View) {
        // After more than ten taps, offer to send the logs
        view.setOnClickListener(object : View.OnClickListener {
            // The counter starts at 10, so taps one to eleven bring it to -1 and the twelfth tap
            // opens the dialog. After the reset, the next dialog again needs twelve taps. Each
            // view passed in gets its own counter.
            private var idx = 10
            override fun onClick(v: View) {
                if (idx < 0) {
                    idx = 10
                    val dlgSpec = DialogHelper.DialogSpec()
                    dlgSpec.cancelable = false
                    dlgSpec.message = localization.getString("send_log_easter_egg_message")
                    dlgSpec.positiveText =
                        localization.getString("send_log_easter_egg_positive_action")
                    dlgSpec.negativeText =
                        localization.getString("send_log_easter_egg_negative_action")
                    dlgSpec.positiveAction = Runnable {
                        SendLogController(Controller.getInstance()).send(
                            object : SendLogController.SendLogListener {
                                override fun onStarted() {}
                                override fun onCompleted(status: Int) {
                                    ErrorNotifier.showErrorKey("send_log_easter_egg_success")
                                }
                            },
                        )
                    }
                    PlatformLocator.getDialogs().showDialog(screen, dlgSpec)
                } else --idx
            }
        })
    }
}

package com.gallavio.android.activities.signup

import android.content.Context
import com.ethiotelecom.androidsync.R
import com.gallavio.client.controller.Controller
import it.sephiroth.android.library.tooltip.Tooltip

internal class SignupTooltips {
    companion object {
        fun showSignupFlagTooltip(credentialsViewHolder: CredentialsViewHolder, context: Context) {
            // No tooltip is shown when the country spinner is null.
            credentialsViewHolder.phoneNumberView.countrySpinner?.let {
                Tooltip.c(context)
                // The text comes from the controller's storage under the key "signup_flag_tip".
                val text = Controller.getInstance().storage.getString("signup_flag_tip")
                // The tooltip is anchored below the spinner.
                Tooltip.a(
                    context,
                    Tooltip.a_2()
                        .b(it, Tooltip.Gravity.BOTTOM)
                        .c(Tooltip.c_2.g, 4000L)
                        .d(true)
                        .f(text)
                        .i(true)
                        .j(true)
                        .k(R.style.tool_tip_balloon_layout)
                ).a()
            }
        }
    }
}

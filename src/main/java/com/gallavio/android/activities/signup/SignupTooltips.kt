/*
 * Shows a balloon tooltip anchored below the country spinner of the credentials step, with its
 * text looked up from the controller's storage under a fixed key.
 */
package com.gallavio.android.activities.signup

import android.content.Context
import com.ethiotelecom.androidsync.R
import com.gallavio.client.controller.Controller
import it.sephiroth.android.library.tooltip.Tooltip

internal class SignupTooltips {
    companion object {
        fun showSignupFlagTooltip(credentialsViewHolder: CredentialsViewHolder, context: Context) {
            // If the spinner is null, the let block is skipped and no tooltip appears.
            credentialsViewHolder.phoneNumberView.countrySpinner?.let {
                // Clears tooltips already shown in this context so repeated calls do not stack
                // balloons.
                Tooltip.removeAll(context)
                val text = Controller.getInstance().storage.getString("signup_flag_tip")
                // The close policy is given a 4000 ms duration.
                Tooltip.make(
                    context,
                    Tooltip.Builder()
                        .anchor(it, Tooltip.Gravity.BOTTOM)
                        .closePolicy(Tooltip.ClosePolicy.g, 4000L)
                        .d(true)
                        .text(text)
                        .i(true)
                        .j(true)
                        .withStyleId(R.style.tool_tip_balloon_layout)
                ).show()
            }
        }
    }
}

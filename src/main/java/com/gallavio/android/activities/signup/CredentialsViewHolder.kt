package com.gallavio.android.activities.signup

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.ethiotelecom.androidsync.R
import com.gallavio.util.AppLogger
import com.google.android.material.textfield.TextInputEditText
import net.rimoto.intlphoneinput.IntlPhoneInput

/**
 * Each view is looked up on first access only, so the layout passed in must already contain every
 * id used here.
 */
internal class CredentialsViewHolder(layout: ViewGroup) : LayoutViewHolder(layout) {

    companion object {
        private const val TAG = "CredentialsViewHolder"
    }

    val rawUsernameView by lazy {
        layout.findViewById<TextInputEditText>(R.id.normal_signupscreen_lblphone)
    }
    val rawUsernameContainerView by lazy {
        layout.findViewById<View>(R.id.normal_signupscreen_lblphone_container)
    }
    val phoneNumberView by lazy {
        layout.findViewById<IntlPhoneInput>(R.id.signupscreen_lblphone)
    }
    val passwordView by lazy {
        layout.findViewById<EditText>(R.id.account_password_entry)
    }
    val serverUrlView by lazy {
        layout.findViewById<EditText>(R.id.account_server_entry)
    }
    val serverUrlContainerView by lazy {
        layout.findViewById<View>(R.id.account_server_entry_container)
    }
    val signupButtonView by lazy {
        layout.findViewById<Button>(R.id.signupscreen_btnsignup)
    }

    /**
     * Tells if the screen is currently configured to handle a phone number input for the username
     * (including country selection) or not.
     */
    val isPhoneNumberVisible
        get() = phoneNumberView.visibility == View.VISIBLE


    val selectedCountryCode
        get() = if (phoneNumberView.visibility == View.VISIBLE)
            /**
             * Empty when the phone input is hidden or no country value is available, so callers
             * never receive null.
             */
            phoneNumberView.selectedCountry.iso ?: ""
        else ""

    val isCountrySpinnerEnabled
        get() = phoneNumberView.countrySpinner.isEnabled

    /**
     * Gets the currently set username or number.
     */
    val username
        get() =
            if (isPhoneNumberVisible)
                /**
                 * The phone input may report a null number; it is turned into an empty string.
                 */
                phoneNumberView.number ?: ""
            else
                rawUsernameView.text.toString()

    val password
        get() = passwordView.text.toString()

    val serverUrl
        get() = serverUrlView.text.toString()

    /**
     * Tries to set the country by the given dial [countryCode], if an invalid value is given an error will be logged.
     * @param countryCode A valid country code (for example 44 for United Kingdom).
     */
    fun setDefaultCountryByDialCode(countryCode: String) {
        try {
            // Only NumberFormatException is caught, for input such as "" or "UK", and it is
            // logged. Any other exception from setDefaultByDialCode propagates.
            phoneNumberView.setDefaultByDialCode(countryCode.toInt())
        } catch (e: NumberFormatException) {
            AppLogger.errorWithCause(TAG, {
                "Failed to set single country code from dial: $countryCode"
            }, e)
        }
    }

    /**
     * Configures the Country Spinner.
     * @param enabled Whether the country spinner is enabled.
     */
    fun setCountrySpinnerEnabled(enabled: Boolean) {
        phoneNumberView.countrySpinner.isEnabled = enabled
    }

    fun setPassword(password: String) {
        // Setting a password always shows the field. Nothing in this class hides it again.
        passwordView.visibility = View.VISIBLE
        passwordView.setText(password)
    }

    fun setServerUrl(serverUrl: String) {
        serverUrlView.setText(serverUrl)
    }

    fun setUsername(
        username: String,
        countryCodeSelectionVisible: Boolean,
    ) {
        // Only the chosen input is made visible and the other is left as it was. Passing true
        // makes isPhoneNumberVisible, and so username, read from the phone input.
        if (countryCodeSelectionVisible) {
            phoneNumberView.visibility = View.VISIBLE
            phoneNumberView.number = username
        } else {
            rawUsernameView.visibility = View.VISIBLE
            rawUsernameView.setText(username)
            // The container is shown as well, so the field does not end up visible inside a hidden
            // parent.
            rawUsernameContainerView.visibility = View.VISIBLE
        }
    }
}

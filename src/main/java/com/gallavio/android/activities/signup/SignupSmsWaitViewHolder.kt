/*
 * Wraps the SMS wait step of signup. It shows a phone number as text and reads back the activation
 * code typed into the edit field, with views looked up lazily on first use.
 */
package com.gallavio.android.activities.signup

import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.ethiotelecom.androidsync.R

internal class SignupSmsWaitViewHolder(layout: ViewGroup) : LayoutViewHolder(layout) {

    val phoneNumberView by lazy {
        layout.findViewById<TextView>(R.id.signupscreen_lblphonenumber)
    }
    val activationCodeView by lazy {
        layout.findViewById<EditText>(R.id.signupscreen_lblsmscode)
    }
    val continueButtonView by lazy {
        layout.findViewById<Button>(R.id.signupscreen_btncontinue)
    }

    /**
     * Read anew on each access, so it reflects the field's current contents.
     */
    val activationCode
        get() = activationCodeView.text.toString()

    fun setPhoneNumber(phoneNumber: String) {
        phoneNumberView.text = phoneNumber
    }
}

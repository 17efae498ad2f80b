/*
 * Models the signup screen's states: idle, credentials entry, captcha entry with its Bitmap, and
 * SMS entry. Each non-idle state carries SignupCredentials and a nullable progress message key,
 * exposed through CredentialsHolder and ProgressMessageHolder so callers can read credentials or
 * swap the key without matching the concrete class.
 */
package com.gallavio.signup

import android.graphics.Bitmap

sealed class SignupViewState {
    /**
     * Shorthand for the IdleViewState singleton, typed as IdleViewState rather than the base
     * class.
     */
    companion object {
        val idle: IdleViewState
            get() = IdleViewState
    }

    interface CredentialsHolder {
        val credentials: SignupCredentials
    }

    interface ProgressMessageHolder {
        fun withProgressMessageKey(key: String?): SignupViewState
    }
    
    object IdleViewState : SignupViewState()

    data class CredentialsViewState(
        override val credentials: SignupCredentials,
        val progressMessageKey: String? = null
    ) : SignupViewState(), CredentialsHolder, ProgressMessageHolder {
        /**
         * copy leaves the other fields unchanged, passing null clears the key, and the narrowed
         * return type keeps the concrete state.
         */
        override fun withProgressMessageKey(key: String?): CredentialsViewState {
            return copy(progressMessageKey = key)
        }
    }

    data class CaptchaViewState(
        override val credentials: SignupCredentials,
        val captcha: Bitmap,
        val progressMessageKey: String? = null
    ) : SignupViewState(), CredentialsHolder, ProgressMessageHolder {
        override fun withProgressMessageKey(key: String?): CaptchaViewState {
            return copy(progressMessageKey = key)
        }
    }

    data class SmsViewState(
        override val credentials: SignupCredentials,
        val progressMessageKey: String? = null
    ) : SignupViewState(), CredentialsHolder, ProgressMessageHolder {
        override fun withProgressMessageKey(key: String?): SmsViewState {
            return copy(progressMessageKey = key)
        }
    }
}

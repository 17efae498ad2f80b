package com.gallavio.signup

/**
 * The analytics of the signup flow: its screens and its outcome; the captcha screen marks the start
 * of authentication.
 */
internal interface SignupAnalytics {
    fun trackSignupFailed()
    fun trackSmsScreenShown()
    fun trackSignupScreenShown()
    fun trackSignupSucceeded()
    fun trackSignupScreenRetried()
    fun trackPhoneAutofillShown()
    fun trackCaptchaScreenShown()
}

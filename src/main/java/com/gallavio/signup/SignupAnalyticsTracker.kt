/*
 * Maps each signup UI moment onto a tracking call. Screen views become plain events, while the
 * signup outcome is a single SIGNUP event told apart by a PHASE extra. The captcha screen is the
 * exception and goes to the authentication reporter instead of analytics.
 */
package com.gallavio.signup

import analytics.Analytics2
import tracking.AnalyticsParams
import app.analytics.auth.AuthenticationReporter
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue

internal class SignupAnalyticsTracker(
    private val authenticationMonitor: AuthenticationReporter,
    private val analytics: Analytics2
) : SignupAnalytics {

    /**
     * Failure and success share Event.SIGNUP, and only the PHASE extra separates them in the data.
     */
    override fun trackSignupFailed() {
        val extras = AnalyticsParams()
        extras.putExtra(ExtraKey.PHASE, ExtraValue.ACCOUNT_PHASE_FAILED)
        analytics.trackEventWithExtras(Event.SIGNUP, extras)
    }

    override fun trackSmsScreenShown() {
        analytics.trackEvent(Event.SIGNUP_SMS_SCREEN)
    }

    override fun trackSignupScreenShown() {
        analytics.trackEvent(Event.SIGNUP_SCREEN)
    }

    override fun trackSignupSucceeded() {
        val extras = AnalyticsParams()
        extras.putExtra(ExtraKey.PHASE, ExtraValue.ACCOUNT_PHASE_SUCCESSFUL)
        analytics.trackEventWithExtras(Event.SIGNUP, extras)
    }

    /**
     * A retry logs the same SIGNUP_SCREEN event as the first showing, with no extra to mark it.
     */
    override fun trackSignupScreenRetried() {
        analytics.trackEvent(Event.SIGNUP_SCREEN)
    }

    override fun trackPhoneAutofillShown() {
        analytics.trackEvent(Event.SIGNUP_PHONE_AUTOFILL)
    }

    /**
     * Only this method uses the authentication reporter, and no analytics event is sent for the
     * captcha screen.
     */
    override fun trackCaptchaScreenShown() {
        authenticationMonitor.reportAuthenticationStarted()
    }
}

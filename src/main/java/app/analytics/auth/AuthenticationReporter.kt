/*
 * Tracks authentication analytics and keeps two flags in the store to gate them. Call
 * reportAuthenticationStarted first: it tracks the start event and sets the start flag. After
 * that, reportEvent tracks later events and sets the login-or-signup flag. observeShouldReport
 * reads both flags asynchronously and combines them.
 */
package app.analytics.auth

import analytics.AnalyticsManager
import app.store.BaseStore
import com.gallavio.analytics.constants.Event
import com.gallavio.client.controller.Controller
import io.reactivex.rxjava3.core.Single
import analytics.Analytics2

class AuthenticationReporter(
    private val store : BaseStore = Controller.getInstance().plugin,
    private val analyticsMonitor: Analytics2 = AnalyticsManager.monitor
) {

    fun reportEvent(event: Event) {
        // A missing start flag reads as false, so any event reported before
        // reportAuthenticationStarted is dropped silently.
        if (!store.getOrDefault("REPORTED_AUTHENTICATION_STARTED", Boolean::class.java, false)
        ) return

        analyticsMonitor.trackEvent(event)

        // This method does not check this flag itself, so each call after the start is tracked.
        // Only observeShouldReport reads the flag.
        store.put("REPORTED_LOGIN_OR_SIGNUP", true)
    }

    fun reportAuthenticationStarted() {
        analyticsMonitor.trackEvent(Event.AUTHENTICATION_STARTED)

        // The event is tracked before the flag is stored, so reportEvent is open only after this
        // call has finished.
        store.put("REPORTED_AUTHENTICATION_STARTED", true)
    }

    // True only once authentication has started and no login or signup has been reported yet
    fun observeShouldReport(): Single<Boolean> =
        store.getAsync("REPORTED_AUTHENTICATION_STARTED", Boolean::class.java)
            .defaultIfEmpty(false)
            .flatMap { authStarted ->
                store.getAsync("REPORTED_LOGIN_OR_SIGNUP", Boolean::class.java)
                    .defaultIfEmpty(false)
                    .map { loginOrSignupReported -> authStarted && !loginOrSignupReported }
            }

    companion object {
        /**
         * Leaves store at its default, the Controller plugin, so only the analytics monitor can be
         * swapped.
         */
        @JvmStatic
        fun create(
            analyticsMonitor: Analytics2 = AnalyticsManager.monitor
        ): AuthenticationReporter =
            AuthenticationReporter(analyticsMonitor = analyticsMonitor)
    }
}

/*
 * Records one analytics event for a logout caused by invalid server credentials each time
 * showAlert is called.
 */
package app.logout

import analytics.Analytics2
import app.localization.MessageResolver
import com.gallavio.analytics.constants.Event

class InvalidCredentialsLogout(
    private val monitor: Analytics2,
    private val localization: MessageResolver,
) : AlertViewController {

    override fun showAlert() {
        monitor.trackEvent(Event.LOGOUT_FROM_SERVER_INVALID_CREDENTIALS)
    }

}

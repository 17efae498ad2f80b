/*
 * On execute, passes the unchanged action string and the injected analytics monitor to
 * ClientActionTracker.
 */
package app.clientaction

import analytics.Analytics2
import app.tracking.ClientActionTracker

public class AnalyticsClientAction(action: String, private val monitor: Analytics2) : ClientAction(action) {

    override fun execute() {
        ClientActionTracker.trackClientAction(monitor, getAction())
    }

}

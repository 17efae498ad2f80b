/*
 * Logs a PROMOTION analytics event whose NAME extra is the eventname query parameter of the
 * action; nothing is logged when the parameter is missing.
 */
package app.clientaction

import analytics.Analytics2
import tracking.AnalyticsParams
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.util.StringUtil

public class PromotionClientAction(action: String, private val monitor: Analytics2) : ClientAction(action) {

    private val eventNameKey = "eventname"

    override fun execute() {
        val params = StringUtil.parseQueryParams(getAction())
        val eventname: String? = params.get(eventNameKey)

        if (eventname != null) {
            val map = AnalyticsParams()
            map.put(ExtraKey.NAME, eventname)
            // Example: eventname=spring logs PROMOTION with NAME set to spring.
            this.monitor.log(Event.PROMOTION, map)
        }
    }

}

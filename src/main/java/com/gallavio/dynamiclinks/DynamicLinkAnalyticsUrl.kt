/*
 * Builds an analytics request URL that records a dynamic-link install and names the link's source
 * as a query parameter.
 */
package com.gallavio.dynamiclinks

import app.analytics.EventExtras
import android.content.res.Resources
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import com.gallavio.clientactions.ClientActionType

class DynamicLinkAnalyticsUrl(
    private val baseServerAddress: String,
    private val resource: Resources
) :
    AnalyticsUrlProvider {

    override fun buildAnalyticsUrl(source: ExtraValue): String {
        val analyticsPath = ClientActionType.ANALYTICS.path
        val builder = StringBuilder()
        // EventExtras.helper turns the event, key and value into labels using the given Resources.
        // For base B and path P the result reads BP?eventname=E&K=V, where E, K and V are those
        // labels.
        with(EventExtras.helper) {
            builder.append(baseServerAddress)
                .append(analyticsPath)
                .append("?")
                .append("eventname=").append(eventLabel(Event.DYNAMIC_LINK_INSTALL, resource))
                .append("&")
                .append(extraKeyLabel(ExtraKey.DYNAMIC_LINK_SOURCE, resource))
                .append("=")
                .append(extraValueLabel(source, resource))

            return builder.toString()
        }
    }

}

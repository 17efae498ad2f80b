/*
 * Contract for building an analytics URL tagged with a given source value.
 */
package com.gallavio.dynamiclinks

import com.gallavio.analytics.constants.ExtraValue

interface AnalyticsUrlProvider {
    fun buildAnalyticsUrl(source: ExtraValue): String
}

/*
 * Reports whether root was detected as the ROOTED_DEVICE app-info text, "true" or "false", on the
 * analytics instance, which comes from AnalyticsManager by default.
 */
package com.gallavio.client.controller

import analytics.AnalyticsManager
import com.gallavio.analytics.constants.AppInfoKey
import analytics.Analytics2

class RootDetectionAnalytics2(private val analytics:Analytics2 = AnalyticsManager
    .monitor) : RootDetectionAnalytics {
    override fun recordRootStatus(rootDetected: Boolean) {
        analytics.setAppInfoText(AppInfoKey.ROOTED_DEVICE, rootDetected.toString())
    }
}

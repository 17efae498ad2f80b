/*
 * Base for marketing-frame pages. The host screen calls sendAnalyticsForInit when it first adds
 * one, asks onBackPressed whether the page consumed back, and calls sendAnalyticsForExit on close.
 */
package com.gallavio.android.activities

import analytics.AnalyticsManager
import com.gallavio.analytics.constants.Event

abstract class MarketingFramesFragment(layoutId: Int) : BasicFragment(layoutId) {
    abstract fun sendAnalyticsForInit()

    fun sendAnalyticsForMainAction() {
        AnalyticsManager.monitor.trackEvent(Event.MARKETING_FRAMES_MAIN_ACTION)
    }

    abstract fun onBackPressed(): Boolean

    fun sendAnalyticsForExit() {
        AnalyticsManager.monitor.trackEvent(Event.MARKETING_FRAMES_EXIT)
    }
}

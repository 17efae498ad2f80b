/*
 * Logs the manual backup screen event with an ITEM extra, so subclasses only need to supply that
 * value.
 */
package com.gallavio.manualbackup

import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import analytics.Analytics2
import tracking.AnalyticsParams

abstract class BaseScreenTracker(private val analytics: Analytics2) : BackupScreenTracker {

    override fun trackScreen() {
        val extras = AnalyticsParams()
        extras.put(ExtraKey.ITEM, extraValue)
        analytics.log(Event.MANUAL_BACKUP_SCREEN, extras)
    }

    /**
     * Read on every trackScreen call, so each subclass decides which screen is reported.
     */
    abstract val extraValue: ExtraValue
}

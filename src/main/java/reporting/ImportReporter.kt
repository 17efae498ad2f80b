package reporting

import analytics.Analytics2
import app.analytics.EventExtras
import app.plugins.SyncSource
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.constants.ExtraValue
import tracking.AnalyticsParams

/**
 * Reports one finished import of device items: manual or automatic, and the source it went into.
 */
class ImportReporter(private val monitor: Analytics2) {

    fun reportImport(isManual: Boolean, refreshablePlugin: SyncSource) {
        val extras = AnalyticsParams()
            .put(ExtraKey.TYPE, if (isManual) ExtraValue.IMPORT_MANUAL else ExtraValue.IMPORT_AUTO)
            .put(ExtraKey.ITEM, EventExtras.itemExtraForSource(refreshablePlugin.label))
        monitor.trackEventWithExtras(Event.IMPORT, extras)
    }
}

/*
 * Forwards batch tagging lifecycle callbacks to analytics and the non-fatal error reporter.
 * onStart opens an error-reporting session and tracks the start event, and onFailure records
 * exceptions into that session. onPendingItemsCount tracks the completion event with the remaining
 * count and closes the session, so it is the call that ends each run onStart began. The enabled
 * flag is stored as app info text.
 */
package com.gallavio.tagging.batch

import analytics.Analytics2
import tracking.AnalyticsParams
import com.gallavio.analytics.constants.AppInfoKey
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.util.NonFatalErrorReporter

internal class ClientBatchTaggingAnalytics(
    private val analytics: Analytics2,
    private val nonFatalError: NonFatalErrorReporter,
) : BatchTaggingCallback {

    override fun onStart() {
        nonFatalError.startSession()
        analytics.trackEvent(Event.CLIENT_TAGGING_TASK_STARTED)
    }

    override fun onFailure(error: Throwable) {
        nonFatalError.recordException(error)
    }

    override fun onTaggingEnabledChanged(syveBexEnabled: Boolean) {
        analytics.setAppInfoText(
            AppInfoKey.CLIENT_TAGGING_ENABLED,
            syveBexEnabled.toString()
        )
    }

    override fun onPendingItemsCount(pendingItemsCount: Int) {
        try {
            analytics.trackEventWithParams(
                Event.CLIENT_TAGGING_TASK_COMPLETED,
                AnalyticsParams().apply {
                    put(
                        ExtraKey.CLIENT_TAGGING_PENDING_ITEMS_COUNT,
                        pendingItemsCount
                    )
                }
            )
        } finally {
            // In finally, so the error-reporting session is closed even if tracking the completion
            // event throws.
            nonFatalError.endSession()
        }
    }
}

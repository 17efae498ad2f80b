/*
 * Builds the analytics extras for a plan, used by the start, completion and failure events of a
 * plan update.
 */
package app.subscriptionupdate

import tracking.AnalyticsParams
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.subscription.model.Plan

internal fun Plan.toAnalyticsParams(): AnalyticsParams = AnalyticsParams().apply {
    put(ExtraKey.PLAN_NAME, name)
    put(ExtraKey.PLAN_PAYMENT_TYPE, paymentType)
    put(ExtraKey.PLAN_CURRENCY, currency)
    // Price is converted to a string, and a null price stays null.
    put(ExtraKey.PLAN_PRICE, price?.toString())
}

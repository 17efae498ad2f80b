/*
 * Converts a Plan into analytics params holding name, payment type, currency and price, which
 * every presenter event attaches.
 */
package planchange

import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.subscription.model.Plan
import tracking.AnalyticsParams

fun Plan.toAnalyticsParams(): AnalyticsParams {
    return buildPlanParams()
}

private fun Plan.buildPlanParams(): AnalyticsParams = AnalyticsParams().apply {
    put(ExtraKey.PLAN_NAME, name)
    put(ExtraKey.PLAN_PAYMENT_TYPE, paymentType)
    put(ExtraKey.PLAN_CURRENCY, currency)
    // The price is sent as a string, and a null price stays null.
    put(ExtraKey.PLAN_PRICE, price?.toString())
}

package app.subscriptionupdate

import app.account.SubscriptionHandler
import app.display.SubscriptionScreen

/**
 * Plan updates of a subscription screen: a plan paid through a payment type is confirmed by the
 * user first, any other plan is updated at once behind a progress dialog.
 */
class DefaultPlanUpdateFactory(
    private val screen: SubscriptionScreen,
    private val subscriptionHandler: SubscriptionHandler
) : PlanUpdateFactory {

    override fun forPaymentType(paymentType: String): PlanUpdate =
        if (paymentType.isBlank()) getDefaultUpdate() else ConfirmingSubscriptionPlanUpdate(screen, subscriptionHandler)

    override fun getDefaultUpdate(): PlanUpdate = DefaultSubscriptionPlanUpdate(screen, subscriptionHandler)
}

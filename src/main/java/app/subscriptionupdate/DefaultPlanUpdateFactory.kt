package app.subscriptionupdate

import analytics.AnalyticsManager
import app.account.SubscriptionHandler
import app.dialog.PlatformLocator
import app.display.SubscriptionScreen
import app.network.ProviderFactory
import app.subscription.plans.SubscriptionClient
import com.gallavio.client.controller.Controller
import planchange.ChangePlanPresenter
import planchange.ChangePlanStatusCheckImpl
import planchange.PaymentUrlProviderImpl

/**
 * Plan updates of a subscription screen: a plan paid through the operator's advice of charge
 * ("aoc") changes through its payment page, a plan paid through another payment type is confirmed
 * by the user first, any other plan is updated at once behind a progress dialog.
 */
class DefaultPlanUpdateFactory(
    private val screen: SubscriptionScreen,
    private val subscriptionHandler: SubscriptionHandler
) : PlanUpdateFactory {

    override fun forPaymentType(paymentType: String): PlanUpdate = when {
        paymentType.isBlank() -> getDefaultUpdate()
        paymentType == "aoc" -> changePlanThroughPaymentPage()
        else -> ConfirmingSubscriptionPlanUpdate(screen, subscriptionHandler)
    }

    override fun getDefaultUpdate(): PlanUpdate = DefaultSubscriptionPlanUpdate(screen, subscriptionHandler)

    private fun changePlanThroughPaymentPage(): PlanUpdate {
        val subscriptionClient = SubscriptionClient(ProviderFactory.getDefaultClientProvider())
        return ChangePlanPresenter(
            screen,
            PaymentUrlProviderImpl(subscriptionClient),
            ChangePlanStatusCheckImpl(subscriptionClient),
            Controller.getInstance().connectionProvider,
            PlatformLocator.getDialogs(),
            Controller.getInstance().storage,
            AnalyticsManager.monitor
        )
    }
}

/*
 * Sends the three subscription requests through one service created by the given ServiceCreator,
 * and each call returns a Single for the caller to subscribe to. The client holds no state beyond
 * that service, so nothing here ties a confirmation to an earlier payment URL request; the
 * transaction id comes from the caller.
 */
package app.subscription.plans

import app.http.ServiceCreator
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.subscription.model.ConfirmChangePlanRequest
import com.gallavio.subscription.model.ConfirmChangePlanResponse
import com.gallavio.subscription.model.PaymentUrl
import com.gallavio.subscription.model.PaymentUrlRequest
import com.gallavio.subscription.model.Subscription
import com.gallavio.subscription.model.SubscriptionAPIWrapper
import com.gallavio.subscription.model.TransactionId
import com.gallavio.subscription.sapi.SubscriptionSapi
import io.reactivex.rxjava3.core.Single

/**
 * The subscription calls of the server: the current subscription, the payment page of a plan
 * change and the confirmation of its transaction.
 */
class SubscriptionClient(restProvider: ServiceCreator) {

    private val subscriptionApi = restProvider.createService(SubscriptionSapi::class.java)

    fun getSubscription(): Single<SubscriptionAPIWrapper> = subscriptionApi.subscription

    /**
     * For planName "gold", the body is BaseApiWrapper(PaymentUrlRequest(Subscription with plan
     * "gold")). No other Subscription field is set here.
     */
    fun requestPaymentUrl(planName: String): Single<BaseApiWrapper<PaymentUrl>> =
        subscriptionApi.getUserPaymentUrl(BaseApiWrapper(PaymentUrlRequest(Subscription().apply { plan = planName })))

    /**
     * The id is wrapped twice, first in TransactionId and then in ConfirmChangePlanRequest, before
     * the outer BaseApiWrapper.
     */
    fun confirmChangePlan(transactionId: String): Single<BaseApiWrapper<ConfirmChangePlanResponse>> =
        subscriptionApi.confirmChangePlan(BaseApiWrapper(ConfirmChangePlanRequest(TransactionId(transactionId))))
}

/*
 * Requests a payment url by plan name and unwraps the api response. An error in the wrapper is
 * thrown as SAPIException, which fails the Single so the presenter's reportPaymentUrlFailure runs.
 */
package planchange

import app.subscription.plans.SubscriptionClient
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.SAPIException
import com.gallavio.subscription.model.PaymentUrl
import com.gallavio.subscription.model.Plan
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function

class PaymentUrlProviderImpl(private val subscriptionClient: SubscriptionClient): PaymentUrlProvider {

    override fun fetchPaymentUrl(plan: Plan): Single<String> {
        return subscriptionClient.requestPaymentUrl(plan.name).map(PaymentUrlMapper)
    }

    override fun getTransactionIdKey(): String {
        // Query parameter of the result url that carries the transaction id
        return "aocTransID"
    }

    private object PaymentUrlMapper : Function<BaseApiWrapper<PaymentUrl>, String> {
        override fun apply(it: BaseApiWrapper<PaymentUrl>): String {
            // The error field is checked first. Only when it is null is data read for
            // userPaymentUrl.
            return if (it.error != null) {
                throw SAPIException(it.error.code, it.error.message)
            } else {
                it.data.userPaymentUrl
            }
        }
    }

}

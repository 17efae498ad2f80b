package planchange

import com.gallavio.subscription.model.Plan
import io.reactivex.rxjava3.core.e0_2

/**
 * Supplies the payment url and the query parameter name that returns the transaction id.
 */
interface PaymentUrlProvider {
    fun fetchPaymentUrl(plan: Plan): e0_2<String>
    fun getTransactionIdKey(): String
}

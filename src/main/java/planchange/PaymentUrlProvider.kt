/*
 * Provides a plan's payment page url and the query parameter name that carries the transaction id
 * in the returned url.
 */
package planchange

import com.gallavio.subscription.model.Plan
import io.reactivex.rxjava3.core.Single

interface PaymentUrlProvider {
    fun fetchPaymentUrl(plan: Plan): Single<String>
    fun getTransactionIdKey(): String
}

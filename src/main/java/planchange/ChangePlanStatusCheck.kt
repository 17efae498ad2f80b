/*
 * Declares the asynchronous check that turns a plan and transaction id into a ChangePlanStatus.
 */
package planchange

import com.gallavio.subscription.model.Plan
import io.reactivex.rxjava3.core.Single

interface ChangePlanStatusCheck {
    fun checkStatus(plan: Plan, transactionId: String): Single<ChangePlanStatus>
}

/*
 * Confirms a plan change with the subscription client using the transaction id, then maps the
 * wrapped response to a ChangePlanStatus. Errors raised by confirmChangePlan itself reach the
 * presenter's error handler instead.
 */
package planchange

import app.subscription.plans.SubscriptionClient
import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.subscription.model.ConfirmChangePlanResponse
import com.gallavio.subscription.model.Plan
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.Function

class ChangePlanStatusCheckImpl(private val subscriptionClient: SubscriptionClient): ChangePlanStatusCheck {

    override fun checkStatus(plan: Plan, transactionId: String): Single<ChangePlanStatus> {
        return subscriptionClient.confirmChangePlan(transactionId).map(ChangePlanResultMapper(plan))
    }

    private class ChangePlanResultMapper(
        private val plan: Plan
    ) : Function<BaseApiWrapper<ConfirmChangePlanResponse>, ChangePlanStatus> {
        override fun apply(it: BaseApiWrapper<ConfirmChangePlanResponse>): ChangePlanStatus {
            // Data takes precedence over error. If neither is present, the result is an Error with
            // a null code. Success carries the plan's display name and none of the response data.
            return when {
                it.data != null -> ChangePlanStatus.Success(plan.displayname)
                it.error != null -> ChangePlanStatus.Error(it.error.code)
                else -> ChangePlanStatus.Error()
            }
        }
    }
}

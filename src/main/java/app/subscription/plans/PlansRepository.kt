/*
 * Supplies the list of subscription plans as a single asynchronous result.
 */
package app.subscription.plans

import com.gallavio.subscription.model.Plan
import io.reactivex.rxjava3.core.Single

interface PlansRepository {
    fun getPlans(): Single<List<Plan>>
}

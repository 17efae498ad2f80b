/*
 * Fetches plans from a REST service created once per instance, checks the response with
 * checkSuccess, then returns the plan list from its data. Each stage runs as a map on the Single,
 * so an exception thrown while checking fails the Single instead of reaching the extractor.
 */
package app.subscription.plans

import com.gallavio.sapi.BaseApiWrapper
import com.gallavio.sapi.SAPIException
import com.gallavio.subscription.model.Plan
import com.gallavio.subscription.model.PlansWrapper
import com.gallavio.subscription.sapi.SubscriptionPlansSapi
import app.folderutil.checkSuccess
import app.http.ServiceCreator
import io.reactivex.rxjava3.core.Single

class RestPlansRepository(restProvider: ServiceCreator) : PlansRepository {

    private val plansApi = restProvider.createService(SubscriptionPlansSapi::class.java)

    object PlansResponseUnwrapper {
        @Throws(SAPIException::class)
        fun unwrap(response: BaseApiWrapper<PlansWrapper>): BaseApiWrapper<PlansWrapper>{
            return response.checkSuccess()
        }
    }

    object PlansExtractor {
        fun extractPlans(response: BaseApiWrapper<PlansWrapper>): List<Plan> {
            return response.data.plans
        }
    }

    override fun getPlans(): Single<List<Plan>> {
        return plansApi.getPlans()
            .map(PlansResponseUnwrapper::unwrap)
            .map(PlansExtractor::extractPlans)

    }
}

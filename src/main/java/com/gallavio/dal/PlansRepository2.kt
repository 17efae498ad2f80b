/*
 * Gives access to the plan list, the current plan and the default plan. Each is offered as a
 * synchronous Optional lookup and as a Maybe stream, and refreshPlans returns a Completable.
 */
package com.gallavio.dal

import com.gallavio.subscription.model.Plan
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import java.util.Optional

/**
 * Repository giving access to the subscription plans.
 */
interface PlansRepository2 {
    /**
     * DefaultPremiumFeatureHookStatusProvider treats an empty Maybe as having no matching plan.
     */
    fun observePlans(): Maybe<List<Plan>>
    fun findPlans(): Optional<List<Plan>>
    fun refreshPlans(): Completable
    fun findCurrentPlan(): Optional<Plan>
    fun observeCurrentPlan(): Maybe<Plan>
    fun findDefaultPlan(): Optional<Plan>
    fun observeDefaultPlan(): Maybe<Plan>
}

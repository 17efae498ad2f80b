package com.gallavio.client.controller

import com.gallavio.subscription.model.Plan
import io.reactivex.rxjava3.core.Maybe

/**
 * Feature switches for subscription flows; getPlanUpdates supplies Plan values through Maybe.
 */
interface SubscriptionFeatures {
    fun isPlanChangeEnabled(): Boolean

    fun isShareAppEnabled(): Boolean

    fun isDefaultPlanAllowed(): Boolean

    fun getPlanUpdates(): Maybe<Plan>

    fun isUpgradeEnabled(): Boolean

    fun isPrivateCloudPlanChangeEnabled(): Boolean

    fun isPlanSelectionEnabled(): Boolean
}

package com.gallavio.client.controller

import com.gallavio.subscription.model.Plan
import io.reactivex.rxjava3.core.Maybe

/**
 * Feature switches for subscription flows; getPlanUpdates supplies Plan values through Maybe.
 */
interface SubscriptionFeatures {
    fun isUpdatePlanEnabled(): Boolean
    fun getPlanUpdates(): Maybe<Plan>

    fun isPartialDiscountsEnabled(): Boolean

    fun isDownloadMissingSubscriptionEnabled(): Boolean

    fun isInactiveOnAllPlatformsEnabled(): Boolean

    fun isUpdateInstallationIntentEnabled(): Boolean

    fun isReturnDeviceToBackupEnabled(): Boolean
}

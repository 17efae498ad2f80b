package com.gallavio.client.controller

import com.gallavio.subscription.model.Plan
import io.reactivex.rxjava3.core.l_2

/**
 * Feature switches for subscription flows; getPlanUpdates supplies Plan values through l_2.
 */
interface SubscriptionFeatures {
    fun isUpdatePlanEnabled(): Boolean
    fun getPlanUpdates(): l_2<Plan>

    fun isPartialDiscountsEnabled(): Boolean

    fun isDownloadMissingSubscriptionEnabled(): Boolean

    fun isInactiveOnAllPlatformsEnabled(): Boolean

    fun isUpdateInstallationIntentEnabled(): Boolean

    fun isReturnDeviceToBackupEnabled(): Boolean
}

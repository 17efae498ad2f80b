/*
 * Reports whether the feature-oriented onboarding is used, taking the value from a remote
 * configuration flag read once on first access and cached. If that read throws, the exception goes
 * to Crashlytics and the log, and the local customization setting is returned instead, so callers
 * never see the failure.
 */
package com.gallavio.client.controller

import com.gallavio.client.customization.Customization
import com.gallavio.configuration.RemoteConfigKey
import com.gallavio.util.Logger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.gallavio.configuration.RemoteConfig

class OnboardingCustomization(
    private val customization: Customization,
    private val remoteConfig: RemoteConfig
) {
    private val useOnboardingFeatureOriented: Boolean by lazy {
        runCatching { remoteConfig.getBoolean(RemoteConfigKey.UseOnboardingFeatureOrientedAndroid.key) }
            .onFailure {
                FirebaseCrashlytics.getInstance().recordException(it)
                Logger.error("OnboardingCustomization", { "Failed to read remote configuration" }, it)
            }
            .getOrElse { customization.useOnboardingFeatureOriented() }
    }
    
    fun isUseOnboardingFeatureOriented(): Boolean = useOnboardingFeatureOriented
}

/*
 * Works out the collage hook status by first reading cached system information once. An unknown
 * version marker or a version at least SAPI_VERSION_SUPPORTS_COLLAGE sends the decision to the
 * premium feature hook status provider for COLLAGE. Any other version falls back to the
 * customization flag. isCollageFeatureActive then reduces whichever status arrives to a boolean.
 */
package com.gallavio.dal

import app.sysinfo2.SystemInformationRepository
import com.gallavio.client.customization.Customization
import com.gallavio.dal.userfeature.UserFeature
import com.gallavio.util.SapiVersion
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * Checks if collage feature is active for the user,
 * by looking at user features, associated plans, and customization.
 */
class CollageFeatureHookChecker(
    private val premiumFeatureHookStatusProvider: PremiumFeatureHookStatusProvider,
    private val systemInformationRepository: SystemInformationRepository,
    private val customization: Customization,
) {
    /**
     * The unknown marker counts as supported here, and the || short-circuit keeps
     * SapiVersion.parse from ever seeing that marker string.
     */
    private fun observeSapiVersionSupported(): Single<Boolean> {
        return systemInformationRepository.getFromCache()
            .map { it.sapiVersion }
            .map { sapiVersion ->
                SAPI_VERSION_UNKNOWN == sapiVersion ||
                    (SapiVersion.parse(sapiVersion) >= SapiVersion.parse(SAPI_VERSION_SUPPORTS_COLLAGE))
            }
    }

    fun getCollageFeatureHookStatus(): Observable<PremiumFeatureHookStatus> {
        // The version check runs once per subscription. After that, every emission comes from the
        // source it picked.
        return observeSapiVersionSupported().flatMapObservable { isSupported ->
            if (isSupported) {
                premiumFeatureHookStatusProvider.getPremiumFeatureHookStatus(UserFeature.COLLAGE)
            } else {
                // With an older version, the customization flag is read once and emits a single
                // status before completing: true gives FeatureActive, false gives
                // FeatureNotSupported.
                Observable.just(customization.isCollageFeatureEnabled())
                    .map {
                        if (it) {
                            PremiumFeatureHookStatus.FeatureActive
                        } else {
                            PremiumFeatureHookStatus.FeatureNotSupported
                        }
                    }
            }
        }
    }

    /**
     * Only FeatureActive maps to true. FeatureActivatableByPromotedPlan, Disabled and
     * FeatureNotSupported all give false.
     */
    fun isCollageFeatureActive(): Observable<Boolean> {
        return getCollageFeatureHookStatus()
            .map { premiumFeatureHookStatus ->
                premiumFeatureHookStatus == PremiumFeatureHookStatus.FeatureActive
            }
    }

    companion object {
        private const val SAPI_VERSION_UNKNOWN = "SAPI_VERSION_UNKNOWN"
        private const val SAPI_VERSION_SUPPORTS_COLLAGE = "28"
    }
}

package com.gallavio.dal

import com.gallavio.dal.userfeature.UserFeature
import io.reactivex.rxjava3.core.Observable

/**
 * Provide the status of a feature with regard to plans availability.
 * See [PremiumFeatureHookStatus] documentation for more details.
 */
interface PremiumFeatureHookStatusProvider {

    /**
     * Returns a stream of statuses, not one value. Callers map every emission.
     */
    fun getPremiumFeatureHookStatus(userFeature: UserFeature): Observable<PremiumFeatureHookStatus>
}

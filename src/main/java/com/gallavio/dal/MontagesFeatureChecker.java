/*
 * Asks the premium-feature hook provider for the MONTAGES status and also offers it reduced to a
 * boolean that is true only for FeatureActive, so every other status maps to false.
 */
package com.gallavio.dal;

import com.gallavio.dal.userfeature.UserFeature;

import io.reactivex.rxjava3.core.Observable;

public class MontagesFeatureChecker {

    private final PremiumFeatureHookStatusProvider hook;

    public MontagesFeatureChecker(PremiumFeatureHookStatusProvider hook) {
        this.hook = hook;
    }

    private static Boolean isActiveStatus(PremiumFeatureHookStatus status) {
        return status == PremiumFeatureHookStatus.FeatureActive;
    }

    public Observable<PremiumFeatureHookStatus> montagesFeatureStatus() {
        return hook.getPremiumFeatureHookStatus(UserFeature.MONTAGES);
    }

    public Observable<Boolean> isMontagesActive() {
        return montagesFeatureStatus().map(MontagesFeatureChecker::isActiveStatus);
    }
}

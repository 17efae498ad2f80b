/*
 * Maps each emitted state of a user feature to a premium hook status. An ACTIVE feature is
 * FeatureActive straight away. Otherwise the plans are checked for any package the feature lists.
 * A match yields FeatureActivatableByPromotedPlan when the customization reports a promoted plan,
 * and Disabled when it does not. No match yields FeatureNotSupported.
 */
package com.gallavio.dal

import app.feature.FeatureRepository
import com.gallavio.dal.userfeature.UserFeature
import com.gallavio.features.model.Feature
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

/**
 * Provide the status of a feature with regard to plans availability.
 * See [PremiumFeatureHookStatus] documentation for more details.
 */
class DefaultPremiumFeatureHookStatusProvider(
    private val userFeatureRepository: FeatureRepository,
    private val plansRepository: PlansRepository2,
    private val premiumFeatureHookCustomization: PremiumFeatureHookCustomization,
) : PremiumFeatureHookStatusProvider {
    override fun getPremiumFeatureHookStatus(userFeature: UserFeature): Observable<PremiumFeatureHookStatus> {
        // If the feature stream completes without emitting, the trailing defaultIfEmpty still
        // yields a single FeatureNotSupported.
        return userFeatureRepository.observeFeature(userFeature)
            .flatMapSingle<PremiumFeatureHookStatus> { userFeatureStatus ->
                if (userFeatureStatus.status == Feature.Status.ACTIVE) {
                    Single.just(PremiumFeatureHookStatus.FeatureActive)
                } else {
                    // Example: the feature has packages [A] and the plans hold packages [B] and
                    // [A, C]. The second plan contains A, so the result is true. An empty plans
                    // Maybe becomes false through defaultIfEmpty.
                    plansRepository.observePlans()
                        .map { plans ->
                            plans.any { plan ->
                                plan.packages.any { pack ->
                                    userFeatureStatus.packages.contains(pack) == true
                                }
                            }
                        }
                        .defaultIfEmpty(false)
                        .map {
                            if (it) {
                                // This is read again for every feature emission that reaches a
                                // matching plan, so it is not cached.
                                if (premiumFeatureHookCustomization.isPromotedPlanAvailable()) {
                                    PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan
                                } else {
                                    PremiumFeatureHookStatus.Disabled
                                }
                            } else {
                                // Filter out features not supported:
                                // no plan has the associated package.
                                PremiumFeatureHookStatus.FeatureNotSupported
                            }
                        }
                }
            }
            .defaultIfEmpty(PremiumFeatureHookStatus.FeatureNotSupported)
    }
}

/*
 * Turns a feature on or off for the user by sending the feature's name to the remote feature
 * service, then refreshing the local feature repository. Both enable and disable pass their errors
 * through the same handleError rule.
 */
package com.gallavio.dal.userfeature

import com.gallavio.features.model.Feature
import com.gallavio.sapi.exceptions.HttpErrorException
import app.feature.FeatureRepository
import app.feature.FeatureUpdater
import features.FeatureService
import io.reactivex.rxjava3.core.Completable

class UserFeatureManager(
    private val featuresClient: FeatureService,
    private val userFeatureRepository: FeatureRepository
) : FeatureUpdater {

    /**
     * The refresh runs only after activation succeeds. A null name returns an error Completable
     * and never calls the service.
     */
    override fun enable(feature: Feature): Completable =
        feature.name?.let {
            Completable
                .fromSingle(featuresClient.activateFeature(it))
                .andThen(userFeatureRepository.refresh())
                .onErrorResumeNext { throwable ->
                    handleError(throwable)
                }
        } ?: Completable.error(NullPointerException())

    /**
     * Works like enable but calls deactivateFeature. fromSingle throws away the Single's value, so
     * only its success or failure matters.
     */
    override fun disable(feature: Feature): Completable =
        feature.name?.let {
            Completable
                .fromSingle(featuresClient.deactivateFeature(it))
                .andThen(userFeatureRepository.refresh())
                .onErrorResumeNext { throwable ->
                    handleError(throwable)
                }
        } ?: Completable.error(NullPointerException())

    companion object {

        // Treat status code 304 as success, pass every other error on
        private fun handleError(error: Throwable): Completable =
            if (error is HttpErrorException && error.code == 304) {
                // A 304 from either the service call or the refresh completes the whole chain.
                // After a 304 from activation or deactivation, the repository is therefore not
                // refreshed.
                Completable.complete()
            } else {
                Completable.error(error)
            }
    }
}

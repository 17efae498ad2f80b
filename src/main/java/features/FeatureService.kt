/*
 * Declares the feature operations as Single results: listing the user's features, and switching
 * one on or off by its string name.
 */
package features

import com.gallavio.features.model.Feature
import com.gallavio.features.model.FeatureActivateResponse
import io.reactivex.rxjava3.core.Single

interface FeatureService {

    fun getUserFeatures(): Single<List<Feature>>

    fun activateFeature(feature: String): Single<FeatureActivateResponse>

    fun deactivateFeature(feature: String): Single<FeatureActivateResponse>

}

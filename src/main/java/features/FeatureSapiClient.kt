/*
 * Calls the features REST service created by ServiceCreator and unwraps its BaseApiWrapper
 * responses for FeatureService. Each of the three calls maps the response through checkSuccess
 * first and only then extracts the payload, so extraction works on whatever checkSuccess passes
 * on. An error emitted by the request or by either step ends the Single with that error.
 */
package features

import app.folderutil.checkSuccess
import app.http.ServiceCreator
import com.gallavio.features.model.Feature
import com.gallavio.features.model.FeatureActivateResponse
import com.gallavio.features.model.FeaturesWrapper
import com.gallavio.features.sapi.FeaturesSapi
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.rxjava3.core.Single

class FeatureSapiClient(restProvider: ServiceCreator) : FeatureService {

    /**
     * Created once per client instance from the FeaturesSapi interface.
     */
    private val sapi: FeaturesSapi = restProvider.createService(FeaturesSapi::class.java)

    /**
     * The emitted value is the features list inside the wrapper's data.
     */
    override fun getUserFeatures(): Single<List<Feature>> =
        sapi.getUserFeatures().map(CheckFeaturesResponse::checkResponse)
            .map(ExtractFeatures::extractFeatures)

    override fun activateFeature(feature: String): Single<FeatureActivateResponse> =
        sapi.activateFeature(feature).map(CheckActivateResponse::checkResponse)
            .map(ExtractActivateData::extractData)

    override fun deactivateFeature(feature: String): Single<FeatureActivateResponse> =
        sapi.deactivateFeature(feature).map(CheckDeactivateResponse::checkResponse)
            .map(ExtractDeactivateData::extractData)

    /**
     * These nested objects only hold functions that are passed as method references to map. The
     * activate and deactivate pairs apply identical logic to the same wrapper type.
     */
    private object CheckFeaturesResponse {
        fun checkResponse(it: BaseApiWrapper<FeaturesWrapper>) = it.checkSuccess()
    }

    private object ExtractFeatures {
        fun extractFeatures(it: BaseApiWrapper<FeaturesWrapper>) = it.data.features
    }

    private object CheckActivateResponse {
        fun checkResponse(it: BaseApiWrapper<FeatureActivateResponse>) = it.checkSuccess()
    }

    private object ExtractActivateData {
        fun extractData(it: BaseApiWrapper<FeatureActivateResponse>) = it.data
    }

    private object CheckDeactivateResponse {
        fun checkResponse(it: BaseApiWrapper<FeatureActivateResponse>) = it.checkSuccess()
    }

    private object ExtractDeactivateData {
        fun extractData(it: BaseApiWrapper<FeatureActivateResponse>) = it.data
    }

}

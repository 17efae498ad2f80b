/*
 * Fetches consent for a feature type through a UserSapi service built from the given
 * ServiceCreator. The response goes through checkSuccess, and then its consent field is extracted.
 */
package consent

import app.folderutil.checkSuccess
import app.http.ServiceCreator

import com.gallavio.user.model.ConsentData
import com.gallavio.user.sapi.UserSapi

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

class ConsentSourceImpl(authenticatedRestProvider: ServiceCreator) : ConsentSource {

    /**
     * Built once at construction, so every getConsent call reuses this service.
     */
    private val sapiService: UserSapi =
            authenticatedRestProvider.createService(UserSapi::class.java)

    override fun getConsent(type: String): Single<ConsentData> {
        // subscribeOn makes the request and both map steps run on the io scheduler.
        return sapiService.getConsentForFeature(type)
                .map { it.checkSuccess() }
                .map { it.getData().consent }
                .subscribeOn(Schedulers.io())
    }

}

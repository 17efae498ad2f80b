/*
 * Implements FamilyRepository on top of a FamilySapi created from the given ServiceCreator. Both
 * methods wrap the ids in a request inside BaseApiWrapper with null as the second argument, call
 * the service, run checkResponse and drop the result. The service lives in the global
 * FamilyServiceHolder, so the most recently constructed instance decides which service every
 * instance uses.
 */
package family

import app.folderutil.checkResponse
import app.http.ServiceCreator
import com.gallavio.family.model.PostToFamilyRequest
import com.gallavio.family.model.RemoveFromFamilyRequest
import com.gallavio.family.sapi.FamilySapi
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.rxjava3.core.Completable

class FamilyRepositoryImpl(authenticatedRestProvider: ServiceCreator) : FamilyRepository {

    init {
        FamilyServiceHolder.familyService = authenticatedRestProvider.createService(FamilySapi::class.java)
    }

    override fun removeFromFamily(items: List<Long>): Completable {
        val request = RemoveFromFamilyRequest(items)
        val baseApiWrapper = BaseApiWrapper(request, null)
        // Because of map, anything checkResponse throws becomes the Completable's error; on
        // success ignoreElement discards the value.
        return FamilyServiceHolder.familyService
            .removeFromFamily(baseApiWrapper)
            .map { it.checkResponse() }
            .ignoreElement()
    }

    override fun postToFamily(items: List<Long>): Completable {
        val request = PostToFamilyRequest(items)
        val baseApiWrapper = BaseApiWrapper(request, null)
        return FamilyServiceHolder.familyService
            .postToFamily(baseApiWrapper)
            .map { it.checkResponse() }
            .ignoreElement()
    }
}

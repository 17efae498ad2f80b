/*
 * Implements the profile contract over one authenticated ProfileSapi created at construction.
 * Every method sends one request and passes the response through checkSuccess. It then unwraps
 * from the response's data the value the interface returns.
 */
package data.profile

import app.folderutil.checkSuccess
import app.http.ServiceCreator
import com.gallavio.profile.model.PropertiesRequestWrapper
import com.gallavio.profile.model.UpdateTokenRequestWrapper
import com.gallavio.profile.model.Field
import com.gallavio.profile.model.PropertiesWrapper
import com.gallavio.profile.model.UserProfile
import com.gallavio.profile.model.UserRole
import com.gallavio.profile.sapi.ProfileSapi
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

class ProfileRepositoryImpl(restProvider: ServiceCreator) : ProfileRepository {

    private val sapi: ProfileSapi = restProvider.createService(ProfileSapi::class.java)

    override fun updateDeviceToken(deviceId: String, token: String): Completable {
        // The token goes inside the wrapped body while the device id is a separate argument, and
        // only completion or an error reaches the caller.
        return sapi.updateDeviceToken(
            deviceId,
            BaseApiWrapper(UpdateTokenRequestWrapper(token), null)
        )
            .map { it.checkSuccess() }
            .ignoreElement()
    }

    override fun getUserProfile(): Single<UserProfile> {
        return sapi.getUserProfile()
            .map { it.checkSuccess() }
            .map { it.data.user }
    }

    /**
     * Unlike the other methods here, this one subscribes on the io scheduler, so subscription
     * happens there whichever thread calls subscribe.
     */
    override fun getRoles(): Single<List<UserRole>> {
        return sapi.getRoles()
            .map { it.checkSuccess() }
            .map { it.data.roles }
            .subscribeOn(Schedulers.io())
    }

    /**
     * Only the property names in the list are sent, and the whole data wrapper is returned
     * unchanged.
     */
    override fun getProperties(properties: List<String>): Single<PropertiesWrapper> {
        return sapi.getProperties(BaseApiWrapper(PropertiesRequestWrapper(properties)))
            .map { it.checkSuccess() }
            .map { it.data }
    }

    /**
     * The fields are read from data.profile, one level deeper than the values the other methods
     * read directly from data.
     */
    override fun listProfileFields(): Single<List<Field>> {
        return sapi.listProfileFields()
            .map { it.checkSuccess() }
            .map { it.data.profile.fields }
    }
}

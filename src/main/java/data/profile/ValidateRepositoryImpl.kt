/*
 * Activates a phone number by sending it with the password to a profile service for the given
 * server URL. Completes once the response passes checkResponse, discarding the value.
 */
package data.profile

import app.folderutil.checkResponse
import app.http.UrlServiceCreator
import com.gallavio.profile.model.User
import com.gallavio.profile.model.ValidateRequestWrapper
import com.gallavio.profile.sapi.ProfileSapi
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.rxjava3.core.Completable

class ValidateRepositoryImpl(private val notAuthenticatedRestProvider: UrlServiceCreator) :
    PhoneActivationRepository {

    override fun activate(phoneNumber: String, password: String, serverUrl: String): Completable {
        val wrapper = BaseApiWrapper(ValidateRequestWrapper(User(phoneNumber, password)), null)
        // The service is built on each call because the server URL is an argument.
        return notAuthenticatedRestProvider.createService(ProfileSapi::class.java, serverUrl)
            .validate(wrapper)
            .map { it.checkResponse() }
            .ignoreElement()
    }
}

/*
 * Activates a user over an unauthenticated service pointed at a server URL that the caller
 * supplies. The request wraps the username and code, and the checked response is dropped so the
 * call only completes.
 */
package data.profile

import app.folderutil.checkResponse
import app.http.UrlServiceCreator
import com.gallavio.profile.model.ActivateRequestWrapper
import com.gallavio.profile.model.ActivateUser
import com.gallavio.profile.sapi.ProfileSapi
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.rxjava3.core.Completable

class ActivationRepositoryImpl(
    notAuthenticatedRestProvider: UrlServiceCreator
) : ActivationRepository {

    private val restProvider = notAuthenticatedRestProvider

    override fun activate2(
        username: String,
        code: String,
        serverUrl: String
    ): Completable {
        // The server URL is a parameter, so a ProfileSapi is built on every call rather than kept
        // in a field.
        return restProvider
            .createService(ProfileSapi::class.java, serverUrl)
            .activate(
                BaseApiWrapper(ActivateRequestWrapper(ActivateUser(username, code)), null)
            )
            .map { it.checkResponse() }
            .ignoreElement()
    }
}

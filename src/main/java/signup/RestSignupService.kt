/*
 * Sends a mobile signup over REST. The arguments go into a user model, which is wrapped twice and
 * posted through a service created for the given server URL, with the optional token sent
 * alongside. The response passes through checkResponse and its value is then dropped, so callers
 * see only completion or an error.
 */
package signup

import app.folderutil.checkResponse
import app.http.ServiceCreator
import com.gallavio.mobilesignup.model.MobileSignupRequestWrapper
import com.gallavio.mobilesignup.model.MobileSignupUser
import com.gallavio.mobilesignup.sapi.MobileSignupSapi
import com.gallavio.sapi.BaseApiWrapper

class RestSignupService(private val restProvider: ServiceCreator) : SignupService {

    /**
     * MobileSignupUser takes its arguments by position, so their order here must match its
     * constructor. Anything thrown inside map becomes the Completable's error.
     */
    override fun signup(serverUrl: String, userId: String, phoneNumber: String, password: String, platform: String, countryA2: String?, timezone: String, l10n: String, manufacturer: String, model: String, sendActivationCode: Boolean, token: String?) =
        BaseApiWrapper(
            MobileSignupRequestWrapper(
                MobileSignupUser(
                    userId,
                    phoneNumber,
                    password,
                    platform,
                    countryA2,
                    timezone,
                    l10n,
                    manufacturer,
                    model,
                    sendActivationCode
                )
            )
        ).run { restProvider.createService(MobileSignupSapi::class.java, serverUrl).signup(token, this) }
            .map { it.checkResponse() }
            .ignoreElement()
}

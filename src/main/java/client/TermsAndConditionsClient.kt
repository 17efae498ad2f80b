package client

import app.folderutil.checkSuccess
import app.http.ServiceCreator
import com.gallavio.profile.sapi.ProfileSapi
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/**
 * The terms and conditions calls of the server: whether the user's profile has accepted them, and
 * accepting them.
 */
class TermsAndConditionsClient(restProvider: ServiceCreator) {

    private val profileSapi = restProvider.createService(ProfileSapi::class.java)

    fun isTermsAndConditionsAccepted(): Single<Boolean> = profileSapi.getUserProfile()
        .map { it.checkSuccess() }
        .map { it.data.user.generic.acceptedtermsandconditions }

    fun acceptTermsAndConditions(): Completable = profileSapi.acceptTermsAndConditions().ignoreElement()
}

/*
 * Exposes profile service calls as Rx streams for saving, listing, confirming and re-sending
 * validation for email addresses. Each response goes through checkSuccess before its nested data
 * is read, and the profile listing unwraps the user's generic email list into a Maybe.
 */
package data.profile

import app.folderutil.checkSuccess
import app.http.ServiceCreator
import com.gallavio.profile.model.Email
import com.gallavio.profile.model.EmailRequest
import com.gallavio.profile.model.EmailRequestWrapper
import com.gallavio.profile.model.UserProfileWrapper
import com.gallavio.profile.sapi.ProfileSapi
import com.gallavio.sapi.BaseApiWrapper
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single

class EmailRepositoryImpl(restProvider: ServiceCreator) : EmailRepository {

    /**
     * Created once at construction and shared by every call below.
     */
    private val profileSapi = restProvider.createService(ProfileSapi::class.java)

    /**
     * Sends the address to saveEmail inside three request wrappers and emits the email from the
     * response data.
     */
    override fun getEmail(address: String): Single<Email> {
        return profileSapi.saveEmail(BaseApiWrapper(EmailRequestWrapper(EmailRequest(address))))
            .map { it.checkSuccess() }
            .map { it.data.email }
    }

    override fun listEmails(): Maybe<List<Email>> = profileSapi.getUserProfile()
        .map { it.checkSuccess() }
        .flatMapMaybe { toEmailList(it) }

    override fun confirmEmail(token: String): Single<Email> {
        return profileSapi.confirmEmail(token)
            .map { it.checkSuccess() }
            .map { it.data.email }
    }

    override fun sendValidationEmail(): Single<Email> {
        return profileSapi.sendValidationEmail()
            .map { it.checkSuccess() }
            .map { it.data.email }
    }

    /**
     * Emits the list when present; a null list completes empty, but an empty list is still
     * emitted.
     */
    private fun toEmailList(wrapper: BaseApiWrapper<UserProfileWrapper>): Maybe<List<Email>> {
        return wrapper.data.user.generic.emails?.let {
            Maybe.just(it)
        } ?: Maybe.empty()
    }

}

package app.email2

import com.gallavio.profile.model.Email
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface EmailRepository {

    fun saveEmail(address: String): Single<Email>

    /**
     * Emits the stored emails, then at most one list fetched from the client.
     */
    fun getUserEmails(): Observable<List<Email>>

    /**
     * Emits the stored emails, then every email list fetched from the client afterwards.
     */
    fun observeUserEmails(): Observable<List<Email>>

    fun confirmEmail(token: String): Single<Email>

    fun sendValidationEmail(): Single<Email>
}

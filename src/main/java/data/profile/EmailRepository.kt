/*
 * Declares email operations: listing addresses, which may yield nothing, fetching one, confirming
 * by token, and sending validation.
 */
package data.profile

import com.gallavio.profile.model.Email
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Single

interface EmailRepository {

    fun listEmails(): Maybe<List<Email>>

    fun getEmail(address: String): Single<Email>

    fun confirmEmail(token: String): Single<Email>

    fun sendValidationEmail(): Single<Email>
}

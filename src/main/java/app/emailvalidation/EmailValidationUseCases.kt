package app.emailvalidation

import app.email2.EmailRepository
import com.gallavio.util.fromVarargs
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

class EmailValidationUseCases(private val userEmailRepository: EmailRepository) {

    /**
     * Unlike the other actions, refresh emits no Loading, only the result.
     */
    fun refreshEmails(): Observable<EmailResult> =
        userEmailRepository
            .getUserEmails()
            .subscribeOn(Schedulers.io())
            .map { EmailResult.EmailsLoaded(it) }

    /**
     * Loading is emitted first; concatWith subscribes to the save only after that, so observers
     * can show progress before the request runs. A failed save errors after Loading.
     */
    fun saveEmail(action: EmailAction.SaveEmail): Observable<EmailResult> =
        fromVarargs(EmailResult.Loading as EmailResult)
            .concatWith(
                userEmailRepository
                    .saveEmail(action.email)
                    .subscribeOn(Schedulers.io())
                    .map { EmailResult.EmailUpdated(it) }
            )

    fun sendValidationEmail(): Observable<EmailResult> =
        fromVarargs(EmailResult.Loading as EmailResult)
            .concatWith(
                userEmailRepository
                    .sendValidationEmail()
                    .subscribeOn(Schedulers.io())
                    .map { EmailResult.ValidationEmailSent(it) }
            )

    /**
     * Wraps emails already supplied by the action; no repository call is made.
     */
    fun handleEmailsUpdated(action: EmailAction.EmailsUpdated): Observable<EmailResult> =
        fromVarargs(EmailResult.EmailsLoaded(action.emails))
}

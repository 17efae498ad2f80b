package app.emailvalidation

import app.email2.EmailRepository
import com.gallavio.util.observableOf
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

class EmailValidationUseCases(private val userEmailRepository: EmailRepository) {

    /**
     * Unlike the other actions, refresh emits no Started, only the result.
     */
    fun refreshEmails(): Observable<EmailValidationResult> =
        userEmailRepository
            .getUserEmails()
            .subscribeOn(Schedulers.io())
            .map { EmailValidationResult.RefreshResult(it) }

    /**
     * Started is emitted first; concatWith subscribes to the save only after that, so observers
     * can show progress before the request runs. A failed save errors after Started.
     */
    fun saveEmail(action: EmailAction.SaveEmail): Observable<EmailValidationResult> =
        observableOf(EmailValidationResult.Started as EmailValidationResult)
            .concatWith(
                userEmailRepository
                    .saveEmail2(action.email)
                    .subscribeOn(Schedulers.io())
                    .map { EmailValidationResult.EmailUpdated(it) }
            )

    fun sendValidationEmail(): Observable<EmailValidationResult> =
        observableOf(EmailValidationResult.Started as EmailValidationResult)
            .concatWith(
                userEmailRepository
                    .sendValidationEmail()
                    .subscribeOn(Schedulers.io())
                    .map { EmailValidationResult.ValidationSent(it) }
            )

    /**
     * Wraps emails already supplied by the action; no repository call is made.
     */
    fun handleEmailsUpdated(action: EmailAction.EmailsUpdated): Observable<EmailValidationResult> =
        observableOf(EmailValidationResult.RefreshResult(action.emails))
}

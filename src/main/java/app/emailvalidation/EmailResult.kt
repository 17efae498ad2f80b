package app.emailvalidation

import com.gallavio.profile.model.Email

/**
 * What an email validation action gives back: the loaded emails, one saved or validated email,
 * the start of a request, or an error with or without the server's code.
 */
sealed class EmailResult {
    data class EmailsLoaded(val emails: List<Email>) : EmailResult()
    data class EmailUpdated(val email: Email) : EmailResult()
    data class ValidationEmailSent(val email: Email) : EmailResult()
    object Loading : EmailResult()

    sealed class Error : EmailResult() {
        object Generic : Error()
        data class Coded(val code: String) : Error()
    }
}

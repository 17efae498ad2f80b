/*
 * Closed set of email-screen actions: a new email list, a refresh, saving an address, and sending
 * a validation email.
 */
package app.emailvalidation

import com.gallavio.profile.model.Email

sealed class EmailAction {
    data class EmailsUpdated(val emails: List<Email>) : EmailAction()
    object Refresh : EmailAction()
    data class SaveEmail(val email: String) : EmailAction()
    object SendValidationEmail : EmailAction()
}

/*
 * A closed set of email events, where two carry data and two are plain singletons.
 */
package app.email

import com.gallavio.profile.model.Email

sealed class EmailEvent {
    data class EmailsUpdated(val emails: List<Email>) : EmailEvent()
    object Reset : EmailEvent()
    data class SaveEmail(val email: String) : EmailEvent()
    object Dismiss : EmailEvent()
}

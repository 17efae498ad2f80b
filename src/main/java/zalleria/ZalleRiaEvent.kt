/*
 * Events for the email invitation: refreshed email lists, saving an address, and dismissal.
 */
package zalleria

import com.gallavio.profile.model.Email

sealed class ZalleRiaEvent {
    data class EmailsUpdated(val emails: List<Email>) : ZalleRiaEvent()
    data class SaveEmail(val email: String) : ZalleRiaEvent()
    object Dismiss : ZalleRiaEvent()
}

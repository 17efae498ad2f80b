/*
 * Abstracts where user email lists are saved and read back.
 */
package app.email2

import com.gallavio.profile.model.Email

interface EmailStore {
    fun saveEmails(emails: List<Email>)
    fun get(): List<Email>
}

/*
 * Keeps emails inside the current profile. When there is no current profile, saving is skipped
 * silently and reading returns an empty list.
 */
package app.email2

import com.gallavio.domain.profile.ProfileHelper
import com.gallavio.profile.model.Email

class ProfileEmailStore(private val profileHelper: ProfileHelper) : EmailStore {
    override fun saveEmails(emails: List<Email>) {
        profileHelper.getCurrentProfile()?.let {
            it.emails = emails
            profileHelper.saveProfile(it)
        }
    }

    override fun get(): List<Email> = profileHelper.getCurrentProfile()?.emails ?: emptyList()
}

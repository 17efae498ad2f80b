/*
 * Returns the first email whose validation is unfinished, or null if there is none.
 */
package zalleria

import com.gallavio.profile.model.Email

fun List<Email>.findPendingEmail(): Email? =
    firstOrNull { it.status == Email.Status.VALIDATING || it.status == Email.Status.NOT_YET_VALIDATED }

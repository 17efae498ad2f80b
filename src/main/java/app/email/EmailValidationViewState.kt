/*
 * Immutable snapshot the screen renders; every field has a blank default, so empty() means no
 * email, no icon and no loading.
 */
package app.email

import androidx.annotation.DrawableRes

data class EmailValidationViewState(
    val mainEmailText: String = "",
    val message: String = "",
    val sendEmailButtonVisible: Boolean = false,
    val sendEmailButtonText: String = "",
    @DrawableRes val icon: Int? = null,
    val loading: Boolean = false,
) {
    companion object {
        fun empty() = EmailValidationViewState()
    }
}

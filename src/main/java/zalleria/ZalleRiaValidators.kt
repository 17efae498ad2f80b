/*
 * Decides from an email list whether the invitation should show, and wraps that rule in an Rx
 * transformer for the presenter's stream.
 */
package zalleria

import com.gallavio.profile.model.Email
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer

class ZalleRiaValidators {
    companion object {
        private fun isCustomizationEditable(customization: ZalleRiaStatus) = customization.isAvailable

        /**
         * True if any email is still VALIDATING or NOT_YET_VALIDATED; an empty list gives false.
         */
        fun hasPendingValidation(emails: List<Email>): Boolean = emails.any { email -> email.status == Email.Status.VALIDATING || email.status == Email.Status.NOT_YET_VALIDATED }

        /**
         * E.g. an empty list with isAvailable true gives true; one VALIDATING email with
         * isAvailable false gives false.
         */
        private fun shouldInvite(emails: List<Email>, customization: ZalleRiaStatus): Boolean = (emails.isEmpty() || hasPendingValidation(emails)) && isCustomizationEditable(customization)

        private fun mapEmailsToValidity(customization: ZalleRiaStatus, upstream: Observable<List<Email>>): ObservableSource<Boolean> =
            upstream.map { emails -> shouldInvite(emails, customization) }

        fun validityTransformer(customization: ZalleRiaStatus): ObservableTransformer<List<Email>, Boolean> = ObservableTransformer { upstream ->
            mapEmailsToValidity(customization, upstream)
        }
    }
}

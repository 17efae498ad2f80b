/*
 * Runs the email-validation screen as an MVI pipeline. User events and the repository's email
 * stream are merged, turned into actions, and executed by the use cases. The results are folded by
 * a scan into an internal email list, which is then projected onto a single view state; the base
 * reduce is bypassed. Confirmations and errors are also turned into one-off localized effects.
 * Every text fills an ${EMAIL} placeholder with the address.
 */
package app.email

import app.email2.EmailRepository
import app.emailvalidation.EmailResult
import app.emailvalidation.EmailAction
import app.emailvalidation.EmailValidationResult
import app.emailvalidation.EmailValidationUseCases
import app.localization.MessageResolver
import app.viewmodel.MviViewModel
import com.gallavio.profile.model.Email
import com.gallavio.sapi.SAPIException
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer

class EmailValidationViewModel(
    private val userEmailRepository: EmailRepository,
    private val localization: MessageResolver,
    private val actionProcessor: EmailValidationUseCases,
) : MviViewModel<EmailEvent, EmailValidationViewState, EmailAction, EmailResult, EmailValidationResult>() {

    companion object {
        /**
         * Context passed with every error-code lookup, for both coded and generic errors.
         */
        private const val emailValidationContext = "emailvalidation"
    }

    /**
     * Scan accumulator for the reducer; emails are matched by address only, so entries with the
     * same address but a different status count as the same email.
     */
    data class InnerViewModel(
        val emails: List<Email>,
        val loading: Boolean = false,
        val errorCode: String? = null,
    ) {
        fun isNewEmail(email: Email) = !emails.any { it.address == email.address }

        fun addEmail(email: Email): InnerViewModel = copy(emails = emails + listOf(email))

        fun replaceEmail(email: Email): InnerViewModel =
            copy(emails = emails.map { if (it.address == email.address) email else it })

        companion object {
            fun empty() = InnerViewModel(emptyList())
        }
    }

    private fun initialState(): InnerViewModel = InnerViewModel.empty()

    override fun reducerTransformer(): ObservableTransformer<EmailResult, EmailValidationViewState> =
        ObservableTransformer { intents -> transformIntents(intents) }

    /**
     * scan emits its seed first, so subscribers get an empty view state before any result arrives;
     * each later result is reduced against the previous InnerViewModel, not the emitted view
     * state.
     */
    private fun transformIntents(intents: Observable<EmailResult>): ObservableSource<EmailValidationViewState> = intents
        .scan(initialState()) { state, emailViewResult -> reduceState(emailViewResult, state) }
        .map { mapState(it) }

    /**
     * Repository updates are injected as EmailsUpdated events, so they follow the same action and
     * result path as user input.
     */
    override fun processIntents(intents: Observable<EmailEvent>, init: (() -> Unit)?) {
        val mergedIntents = intents
            .mergeWith(
                userEmailRepository
                    .observeUserEmails()
                    .map { EmailEvent.EmailsUpdated(it) },
            )
        super.processIntents(mergedIntents, init)
    }

    /**
     * Each event maps to exactly one action, and Dismiss is the event that requests sending the
     * validation email.
     */
    override fun intentToActions(intent: EmailEvent, currentViewState: EmailValidationViewState): Observable<EmailAction> =
        when (intent) {
            is EmailEvent.Reset -> Observable.just(EmailAction.Refresh)
            is EmailEvent.EmailsUpdated -> Observable.just(EmailAction.EmailsUpdated(intent.emails))
            is EmailEvent.Dismiss -> Observable.just(EmailAction.SendValidationEmail)
            is EmailEvent.SaveEmail -> Observable.just(EmailAction.SaveEmail(intent.email))
        }

    override fun executeAction(action: EmailAction): Observable<EmailResult> =
        when (action) {
            is EmailAction.Refresh -> actionProcessor.refreshEmails()
            is EmailAction.EmailsUpdated -> actionProcessor.handleEmailsUpdated(action)
            is EmailAction.SaveEmail -> actionProcessor.saveEmail(action)
            is EmailAction.SendValidationEmail -> actionProcessor.sendValidationEmail()
        }

    /**
     * Only SAPIException carries a code that can be localized; any other failure collapses to the
     * generic error.
     */
    override fun createErrorResult(throwable: Throwable): EmailResult =
        if (throwable is SAPIException) {
            EmailResult.Error.Coded(throwable.code)
        } else {
            EmailResult.Error.Generic
        }

    // View states are produced by the reducer transformer; this reducer always yields the default state
    override fun reduce(result: EmailResult, currentViewState: EmailValidationViewState): EmailValidationViewState =
        defaultState()

    /**
     * Every result first clears loading and the error, so Loading followed by EmailUpdated ends
     * with loading false, and an error lasts only until the next result.
     */
    fun reduceState(result: EmailResult, currentState: InnerViewModel) = currentState.copy(
        loading = false,
        errorCode = null,
        // Reset error when new result arrives
    ).let {
        // EmailsLoaded replaces the whole list with a fresh state, while EmailUpdated and
        // ValidationEmailSent upsert. For example, [a VALIDATING] plus a VALID becomes [a VALID],
        // and a new address b is appended at the end.
        when (result) {
            is EmailResult.EmailsLoaded -> InnerViewModel(emails = result.emails)
            is EmailResult.EmailUpdated -> it.upsertEmail(result.email)
            is EmailResult.ValidationEmailSent -> it.upsertEmail(result.email)
            is EmailResult.Loading -> it.copy(loading = true)
            is EmailResult.Error.Generic -> it.copy(errorCode = "generic")
            is EmailResult.Error.Coded -> it.copy(errorCode = result.code)
        }
    }

    /**
     * Loading and EmailsLoaded produce no effect.
     */
    override fun toEffect(result: EmailResult): EmailValidationResult? = when (result) {
        is EmailResult.EmailUpdated -> emailUpdatedMessage(result.email.address)
        is EmailResult.ValidationEmailSent -> emailJustSentMessage(result.email.address)
        is EmailResult.Error.Coded -> validationErrorMessage(result.code)
        is EmailResult.Error.Generic -> genericErrorMessage()
        else -> null
    }

    private fun mapState(state: InnerViewModel): EmailValidationViewState = state.computeViewState()

    /**
     * Only statuses that still need a validation mail get a label; VALID and INVALID return an
     * empty string, matching the hidden button below.
     */
    private fun Email.Status.toButtonText() = when (this) {
        Email.Status.VALIDATING -> localization.getString("email_validation_button_text_resend_email")
        Email.Status.NOT_YET_VALIDATED -> localization.getString("email_validation_button_text_send_email")
        else -> ""
    }

    private fun Email.Status.isSendButtonVisible() = when (this) {
        Email.Status.VALID -> false
        Email.Status.INVALID -> false
        else -> true
    }

    private fun Email.Status.iconFor() = when (this) {
        Email.Status.VALID -> R.drawable.email_status_valid
        Email.Status.VALIDATING -> R.drawable.email_status_validating
        Email.Status.INVALID -> R.drawable.email_status_invalid
        Email.Status.NOT_YET_VALIDATED -> R.drawable.email_status_invalid
    }

    /**
     * replaceEmail swaps every entry with that address in place, keeping the list order.
     */
    private fun InnerViewModel.upsertEmail(email: Email) = when {
        isNewEmail(email) -> addEmail(email)
        else -> replaceEmail(email)
    }

    private fun validationErrorMessage(errorCode: String): EmailValidationResult.ErrorResult {
        val errorMessage = localization.getErrorMessage(errorCode, emailValidationContext)
        return EmailValidationResult.ErrorResult(errorMessage)
    }

    private fun emailJustSentMessage(emailAddress: String):
        EmailValidationResult.ValidationEmailSentResult {
        // The literal ${EMAIL} (escaped, not a Kotlin template) is replaced; a template without it
        // is returned unchanged.
        val message = localization
            .getString("email_validation_event_email_just_sent")
            .replace("\${EMAIL}", emailAddress)
        return EmailValidationResult.ValidationEmailSentResult(message)
    }

    private fun emailUpdatedMessage(emailAddress: String): EmailValidationResult.EmailUpdatedResult {
        val message = localization
            .getString("email_validation_event_email_updated")
            .replace("\${EMAIL}", emailAddress)
        return EmailValidationResult.EmailUpdatedResult(message)
    }

    private fun genericErrorMessage(): EmailValidationResult.ErrorResult {
        val errorMessage = localization.getErrorMessage("generic", emailValidationContext)
        return EmailValidationResult.ErrorResult(errorMessage)
    }

    private fun Email.toViewState() =
        EmailValidationViewState(
            mainEmailText = address,
            message = emailMessage(this),
            sendEmailButtonVisible = status.isSendButtonVisible(),
            sendEmailButtonText = status.toButtonText(),
            icon = status.iconFor(),
        )

    private fun emailMessage(email: Email): String {
        val key = when (email.status) {
            Email.Status.VALID -> "valid"
            Email.Status.VALIDATING -> "validating"
            Email.Status.INVALID -> "invalid"
            Email.Status.NOT_YET_VALIDATED -> "not_yet_validated"
        }
        val rawMessage = localization.getStringWithFallback("email_validation_message", key)
        return rawMessage.replace("\${EMAIL}", email.address)
    }

    /**
     * The loading flag is copied on in every branch, including the empty one.
     */
    fun InnerViewModel.computeViewState() = when {
        // State is empty
        emails.isEmpty() -> EmailValidationViewState.empty()

        emails.size == 1 -> emails.single().toViewState()

        else -> {
            // With several emails, the header shows the principal address, or the first address if
            // none is principal. The message, button and icon describe the last non-principal
            // email. Example: [p principal VALID, s VALIDATING] gives mainEmailText p with the
            // resend button and validating icon for s.
            val mainEmail = emails.firstOrNull { it.principal } ?: emails.first()
            // last with a predicate throws NoSuchElementException when every email is principal,
            // so this branch needs at least one non-principal entry.
            val secondaryEmail = emails.last { !it.principal }
            secondaryEmail
                .toViewState()
                .copy(
                    mainEmailText = mainEmail.address,
                )
        }
    }.copy(loading = loading)

    /**
     * Same as what computeViewState returns for an empty, non-loading list.
     */
    override fun defaultState(): EmailValidationViewState = EmailValidationViewState.empty()
}

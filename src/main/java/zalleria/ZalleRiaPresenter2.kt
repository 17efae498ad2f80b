/*
 * Drives an email-validation prompt as an MVI view model. User events and repository email updates
 * become EmailActions, which are handed to EmailValidationUseCases to produce EmailResults.
 * Results are folded with scan into a private InternalState holding the email list, a loading flag
 * and an error code. Each state then becomes at most one ZalleRiaViewState, chosen by whether any
 * email exists and by the status of the first pending one. Selected results also become one-off
 * localized messages through toEffect, and thrown errors become Coded or Generic results through
 * createErrorResult.
 */
package zalleria

import android.accounts.AccountManager
import com.gallavio.profile.model.Email
import com.gallavio.sapi.SAPIException
import app.emailvalidation.EmailAction
import app.emailvalidation.EmailResult
import app.emailvalidation.EmailValidationResult
import app.emailvalidation.EmailValidationUseCases
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import app.localization.MessageResolver
import com.gallavio.android.runtime.permissions.Permissions
import app.email2.EmailRepository
import app.viewmodel.MviViewModel

class ZalleRiaPresenter2(
    private val userEmailRepository: EmailRepository,
    private val localization: MessageResolver,
    private val actionProcessor: EmailValidationUseCases,
    private val accountManager: AccountManager,
    private val permissionsCheck: Permissions.PermissionChecker
) : MviViewModel<
        ZalleRiaEvent,
        ZalleRiaViewState,
        EmailAction,
        EmailResult,
        EmailValidationResult>() {

    /**
     * Reducer state kept apart from the view state. Initial is only the scan seed and yields no
     * view state until the first result turns it into a RealState.
     */
    sealed class InternalState {
        data class RealState(
            val emails: List<Email>,
            val loading: Boolean = false,
            val errorCode: String? = null
        ) : InternalState() {
            companion object {
                fun empty() = RealState(emptyList(), false, null)
            }

            /**
             * Adds or replaces an email by its address. A new address evicts the first pending
             * email and is appended: for example, [a VALIDATING, b VALIDATED] plus c gives [b, c].
             * A known address replaces every entry with that address in place, so the order is
             * kept.
             */
            fun upsertEmail(email: Email): RealState =
                if (emails.none { it.address == email.address }) {
                    val listToUpdate = emails.toMutableList()
                    val emailsToRemove = listToUpdate.findPendingEmail()
                    if (emailsToRemove != null) {
                        listToUpdate.remove(emailsToRemove)
                    }
                    listToUpdate.add(email)
                    copy(
                        emails = listToUpdate.toList()
                    )
                } else {
                    copy(emails = emails.map { localEmail ->
                        if (localEmail.address == email.address) {
                            email
                        } else {
                            localEmail
                        }
                    })
                }
        }

        // drives no visible changes
        object Initial : InternalState()
    }

    override fun defaultState() = ZalleRiaViewState()

    private fun initialState(): InternalState = InternalState.Initial

    /**
     * Maps results to one-off localized messages. Loading and EmailsLoaded fall to the else branch
     * and return null, so they raise no effect.
     */
    override fun toEffect(result: EmailResult) =
        when (result) {
            is EmailResult.ValidationEmailSent -> validationEmailSentEvent(result.email.address)
            is EmailResult.EmailUpdated -> emailUpdatedEvent(result.email.address)
            is EmailResult.Error.Coded -> validationErrorEvent(result.code)
            is EmailResult.Error.Generic -> genericErrorEvent()
            else -> null
        }

    /**
     * The literal ${EMAIL} placeholder in the template is replaced with the address.
     */
    private fun emailUpdatedEvent(emailAddress: String) =
        EmailValidationResult.EmailUpdatedResult(
            localization.getString(
                "email_validation_event_email_updated"
            ).replace("\${EMAIL}", emailAddress)
        )

    /**
     * Uses the code "generic" in the "emailvalidation" group, the same code that reduceRealState
     * stores for a Generic error.
     */
    private fun genericErrorEvent() =
        EmailValidationResult.ErrorResult(
            localization.getErrorMessage(
                "generic",
                "emailvalidation"
            )
        )

    private fun validationErrorEvent(errorCode: String) = EmailValidationResult.ErrorResult(
        localization.getErrorMessage(
            errorCode,
            "emailvalidation"
        )
    )

    /**
     * Does the same placeholder substitution as emailUpdatedEvent, but with the just-sent message.
     */
    private fun validationEmailSentEvent(emailAddress: String) =
        EmailValidationResult.ValidationEmailSentResult(
            localization.getString("email_validation_event_email_just_sent")
                .replace("\${EMAIL}", emailAddress)
        )

    /**
     * Account names are read only when contacts access is granted. Otherwise the list is empty and
     * AccountManager is not called.
     */
    private fun getGoogleAccountNames(): List<String> =
        if (permissionsCheck.hasContactsAccess()) {
            accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE).map { it.name }
        } else {
            listOf()
        }

    /**
     * Prefills the save form with the first Google account, or with an empty address when there is
     * none.
     */
    private fun getPrimaryAccountName(): String {
        val list = getGoogleAccountNames()
        return if (list.isEmpty()) "" else list.first()
    }

    /**
     * Repository email emissions are merged into the user event stream as EmailsUpdated events, so
     * list changes take the same intent path as user input.
     */
    override fun processIntents(
        intents: Observable<ZalleRiaEvent>,
        init: (() -> Unit)?
    ) {
        super.processIntents(
            intents.mergeWith(
                userEmailRepository.observeUserEmails().map {
                    ZalleRiaEvent.EmailsUpdated(it)
                }
            ),
            init
        )
    }

    /**
     * Each event yields exactly one action. The when is exhaustive over ZalleRiaEvent, so any new
     * event type must be mapped here.
     */
    override fun intentToActions(
        intent: ZalleRiaEvent,
        currentViewState: ZalleRiaViewState
    ): Observable<EmailAction> = when (intent) {
        is ZalleRiaEvent.EmailsUpdated -> Observable.just(
            EmailAction.EmailsUpdated(
                intent.emails
            )
        )
        is ZalleRiaEvent.Dismiss -> Observable.just(EmailAction.SendValidationEmail)
        is ZalleRiaEvent.SaveEmail -> Observable.just(EmailAction.SaveEmail(intent.email))
    }

    override fun executeAction(action: EmailAction) =
        when (action) {
            is EmailAction.Refresh -> actionProcessor.refreshEmails()
            is EmailAction.EmailsUpdated -> actionProcessor.handleEmailsUpdated(action)
            is EmailAction.SaveEmail -> actionProcessor.saveEmail(action)
            is EmailAction.SendValidationEmail -> actionProcessor.sendValidationEmail()
        }

    override fun reduce(
        result: EmailResult,
        currentViewState: ZalleRiaViewState
    ) = defaultState()

    /**
     * scan emits its seed first, and Initial maps to an empty Maybe, so nothing is shown before
     * the first result. States with no pending email map to a Maybe that never emits, so they add
     * no view state.
     */
    override fun reducerTransformer() = ObservableTransformer<EmailResult, ZalleRiaViewState> { outcomes ->
        outcomes
            .scan(initialState()) { internalState: InternalState, result: EmailResult ->
                reduceState(result, internalState)
            }
            .flatMapMaybe { internalState: InternalState ->
                stateToViewState(internalState)
            }
    }

    /**
     * A SAPIException keeps its code so that a specific localized message can be looked up. Any
     * other throwable collapses to Generic.
     */
    override fun createErrorResult(throwable: Throwable) =
        if (throwable is SAPIException) {
            EmailResult.Error.Coded(throwable.code)
        } else {
            EmailResult.Error.Generic
        }

    /**
     * Any state that is not a RealState, meaning Initial, is treated as an empty RealState before
     * the result is applied.
     */
    private fun reduceState(result: EmailResult, currentViewState: InternalState) =
        if (currentViewState is InternalState.RealState) {
            reduceRealState(currentViewState, result)
        } else {
            // did we already generate a real state?
            reduceRealState(InternalState.RealState.empty(), result)
        }

    private fun reduceRealState(
        state: InternalState.RealState,
        result: EmailResult
    ): InternalState.RealState {
        // Loading and error are cleared on every result, so they reflect only the latest one. For
        // example, Loading followed by EmailUpdated ends with loading false.
        val newState = state.copy(loading = false, errorCode = null)
        // EmailsLoaded replaces the whole list, while the single-email results merge one email
        // through upsertEmail.
        return when (result) {
            is EmailResult.Loading -> newState.copy(loading = true)
            is EmailResult.Error.Generic -> newState.copy(errorCode = "generic")
            is EmailResult.Error.Coded -> newState.copy(errorCode = result.code)
            is EmailResult.ValidationEmailSent -> newState.upsertEmail(result.email)
            is EmailResult.EmailUpdated -> newState.upsertEmail(result.email)
            is EmailResult.EmailsLoaded -> InternalState.RealState(
                result.emails,
                loading = false,
                errorCode = null
            )
        }
    }

    /**
     * An empty list shows the add-email screen. Otherwise the first pending email picks the
     * validating or not-yet-validated screen, and the loading flag is passed through unchanged.
     */
    private fun stateToViewState(state: InternalState): Maybe<ZalleRiaViewState> = when {
        state !is InternalState.RealState -> Maybe.empty()
        else -> {
            if (state.emails.isEmpty()) {
                noEmailsViewState(state.loading)
            } else {
                state.emails.findPendingEmail()?.let { email ->
                    when (email.status) {
                        Email.Status.VALIDATING -> validatingViewState(email.address, state.loading)
                        Email.Status.NOT_YET_VALIDATED -> notYetValidatedViewState(email.address, state.loading)
                        else -> neverState()
                    }
                } ?: neverState()
            }
        }
    }

    /**
     * This Maybe neither emits nor completes and is used when there is nothing to show.
     */
    private fun neverState(): Maybe<ZalleRiaViewState> = Maybe.never()

    /**
     * Shows the save form with the primary Google account prefilled and hides the verify section.
     */
    private fun noEmailsViewState(loading: Boolean): Maybe<ZalleRiaViewState> =
        Maybe.just(
            ZalleRiaViewState(
                icon = R.drawable.email_state_novalidated,
                title = localization.getString("email_invitation_title_no_emails"),
                mainText = localization.getString("email_invitation_main_text_no_emails"),
                emailAddress = getPrimaryAccountName(),
                saveLayoutVisible = true,
                verifyLayoutVisible = false,
                verifyButtonText = "",
                loading = loading
            )
        )

    /**
     * Shows the verify section and hides the save form. The address is both substituted into the
     * main text and exposed as emailAddress.
     */
    private fun notYetValidatedViewState(
        email: String,
        loading: Boolean
    ): Maybe<ZalleRiaViewState> =
        Maybe.just(
            ZalleRiaViewState(
                icon = R.drawable.email_state_validation_needed,
                title = localization.getString("email_invitation_title_not_yet_validated"),
                mainText = localization.getString("email_invitation_main_text_not_yet_validated")
                    .replace("\${EMAIL}", email),
                emailAddress = email,
                saveLayoutVisible = false,
                verifyLayoutVisible = true,
                verifyButtonText = localization.getString("email_invitation_verify_button_text_not_yet_validated"),
                loading = loading
            )
        )

    /**
     * Uses the same layout as the not-yet-validated screen, differing only in icon and texts.
     */
    private fun validatingViewState(
        email: String,
        loading: Boolean
    ): Maybe<ZalleRiaViewState> =
        Maybe.just(
            ZalleRiaViewState(
                icon = R.drawable.email_state_validating_email,
                title =
                localization.getString(
                    "email_invitation_title_validating"
                ),
                mainText = localization.getString("email_invitation_main_text_validating")
                    .replace(
                        "\${EMAIL}",
                        email
                    ),
                emailAddress = email,
                saveLayoutVisible = false,
                verifyLayoutVisible = true,
                verifyButtonText = localization.getString("email_invitation_verify_button_text_validating"),
                loading = loading
            )
        )

    companion object {
        private const val GOOGLE_ACCOUNT_TYPE = "com.google"
    }
}

/*
 * Shows the e-mail save and verify panel and connects it to a ZalleRiaPresenter2 in an intent and
 * state loop. Button clicks, gated on isSubmitEnabled, either open the insert-email dialog or push
 * a Dismiss event into the intents relay. Dialog input comes back through onEmailEntered, which
 * pushes SaveEmail for valid addresses. The presenter consumes the intents and emits view states
 * and effect results, which are handled on the main thread. Disposing the container that bind()
 * returns ends the presenter subscriptions.
 */
package com.gallavio.ui.zalleria

import android.accounts.AccountManager
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.gallavio.android.runtime.permissions.Permissions
import com.jakewharton.rxrelay3.PublishRelay
import app.ui.binding.ZalleRiaBinding
import app.dialog.DialogHelper
import zalleria.ZalleRiaEvent
import zalleria.ZalleRiaPresenter2
import zalleria.ZalleRiaViewState
import app.emailvalidation.EmailValidationUseCases
import app.emailvalidation.EmailValidationResult
import app.factory.ServiceProvider
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.view.clicks.clicks

class ZalleRiaView(
    val activity: Activity
) : FrameLayout(activity) {

    private val disposables = CompositeDisposable()
    /**
     * This is a PublishRelay, so events accepted before anything subscribes to it are dropped.
     */
    private val intents = PublishRelay.create<ZalleRiaEvent>()
    private val binding = ZalleRiaBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Text confirmed in the dialog is routed to onEmailEntered.
     */
    private val dialogCallback = DialogHelper.InputCallback(::onEmailEntered)

    private val localization by lazy { ServiceProvider.getLocalization() }
    private val displayManager by lazy { ServiceProvider.getAppSettings() }
    private val dialogManager by lazy { ServiceProvider.getNetworkStack() }

    private fun createPresenter(): ZalleRiaPresenter2? {
        // Returns null when the view has no context. In that case bind() skips the presenter and
        // no states are rendered.
        val appContext = this.context?.applicationContext ?: return null

        val emailRepository = ServiceProvider.getUserEmailRepository(context)
        val emailValidationUseCases = EmailValidationUseCases(emailRepository)
        val messageResolver = ServiceProvider.getLocalization()
        val accountManager = AccountManager.get(appContext)
        val permissionChecker = Permissions.PermissionChecker.create(appContext)

        return ZalleRiaPresenter2(
            userEmailRepository = emailRepository,
            localization = messageResolver,
            actionProcessor = emailValidationUseCases,
            accountManager = accountManager,
            permissionsCheck = permissionChecker
        )
    }

    fun bind(): Disposable {
        binding.saveButton.clicks()
            .filter { isSubmitEnabled }
            .subscribe { showInsertEmailDialog() }

        binding.changeButton.clicks()
            .filter { isSubmitEnabled }
            .subscribe { showInsertEmailDialog() }

        // A verify click does not open the dialog. It becomes a Dismiss event sent straight into
        // the relay.
        binding.verifyButton.clicks()
            .filter { isSubmitEnabled }
            .map { ZalleRiaEvent.Dismiss }
            .subscribe(intents)

        val presenter = createPresenter()

        presenter?.let {
            it
                .getStates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::renderState)
                .let(disposables::add)

            it
                .getEffects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::handleEvent)
                .let(disposables::add)

            // Intents are handed over only after the state and effect streams are subscribed, so
            // both subscriptions exist before any intent is processed.
            it.processIntents(intents, {})
        }

        // Holds the state and effect subscriptions. When createPresenter returns null, the
        // container is returned empty.
        return disposables
    }

    /**
     * Read again on every click, so a change in hasPendingActions takes effect without rebinding.
     */
    private val isSubmitEnabled: Boolean
        get() = displayManager.hasPendingActions()

    private fun onEmailEntered(email: String) {
        if (email.isValidEmail()) {
            intents.accept(ZalleRiaEvent.SaveEmail(email.trim()))
        } else if (email.isBlank()) {
            displayManager.showMessage(localization.getString("common_empty_email_address"))
        } else {
            displayManager.showMessage(localization.getString("common_invalid_email_address"))
        }
    }

    private fun showInsertEmailDialog() {
        dialogManager.showCheckboxActivityDialog(
            activity,
            localization.getString("insert_email_dialog_title"),
            "",
            false,
            localization.getString("insert_email_dialog_ok"),
            dialogCallback,
            localization.getString("insert_email_dialog_cancel"),
            null
        )
    }

    /**
     * The whole layout is always made visible. The save and verify panels stay hidden while
     * loading, whatever their flags say, and the address is bolded wherever it occurs in the main
     * text.
     */
    private fun renderState(state: ZalleRiaViewState) {
        binding.layout.visibility = true.toVisibility()
        binding.progress.visibility = state.loading.toVisibility()
        binding.title.text = state.title
        binding.mainText.text = state.mainText.boldSubstring(state.emailAddress)
        binding.saveEmailLayout.visibility = (!state.loading && state.saveLayoutVisible).toVisibility()
        binding.verifyEmailLayout.visibility = (!state.loading && state.verifyLayoutVisible).toVisibility()
        binding.verifyButton.text = state.verifyButtonText
        // A null icon leaves the previously set image in place.
        state.icon?.let {
            binding.icon.setImageResource(it)
        }
    }

    private fun handleEvent(result: EmailValidationResult) {
        when (result) {
            is EmailValidationResult.ValidationEmailSentResult -> showToast(result.message)
            is EmailValidationResult.EmailUpdatedResult -> showToast(result.message)
            is EmailValidationResult.ErrorResult -> showToast(result.message)
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /**
     * False maps to GONE, so hidden panels take no layout space.
     */
    private fun Boolean.toVisibility() = if (this) View.VISIBLE else View.GONE
}

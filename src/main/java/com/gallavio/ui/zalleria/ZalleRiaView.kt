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
import zalleria.ZalleRiaIntent
import zalleria.ZalleRiaPresenter2
import zalleria.ZalleRiaViewState2
import app.emailvalidation.EmailValidationUseCases
import emailvalidation.ValidationResult2
import app.factory.ServiceProvider
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import schedulers.MainThreadScheduler
import app.view.clicks.clicks

/**
 * Call bind() once, then dispose the returned Disposable to stop presenter updates.
 */
class ZalleRiaView(
    val activity: Activity
) : FrameLayout(activity) {

    private val disposables = CompositeDisposable()
    private val intents = PublishRelay.create<ZalleRiaIntent>()
    private val binding = ZalleRiaBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * Dialog input goes to onEmailEntered, which validates it before sending any intent.
     */
    private val dialogCallback = DialogHelper.InputCallback(::onEmailEntered)

    private val localization by lazy { ServiceProvider.getLocalization() }
    private val displayManager by lazy { ServiceProvider.getAppSettings() }
    private val dialogManager by lazy { ServiceProvider.getNetworkStack() }

    /**
     * Returns null when no context is available. bind() then wires the buttons but renders no
     * state.
     */
    private fun createPresenter(): ZalleRiaPresenter2? {
        val appContext = this.context?.applicationContext ?: return null

        val emailRepository = ServiceProvider.getUserEmailRepository(context)
        val emailValidationUseCases = EmailValidationUseCases(emailRepository)
        val messageResolver = ServiceProvider.getLocalization()
        val accountManager = AccountManager.get(appContext)
        val permissionChecker = Permissions.PermissionChecker.from(appContext)

        return ZalleRiaPresenter2(
            useCases = emailRepository,
            messageResolver = messageResolver,
            emailValidationUseCases = emailValidationUseCases,
            accountManager = accountManager,
            permissionChecker = permissionChecker
        )
    }

    fun bind(): Disposable {
        // Clicks are dropped while isSubmitEnabled is false, so the dialog only opens when
        // hasPendingActions() is true.
        binding.saveButton.clicks()
            .filter { isSubmitEnabled }
            .subscribe { showInsertEmailDialog() }

        binding.changeButton.clicks()
            .filter { isSubmitEnabled }
            .subscribe { showInsertEmailDialog() }

        // The verify button feeds Dismiss into the same relay the presenter reads.
        binding.zalleRiaVerifyButton.clicks()
            .filter { isSubmitEnabled }
            .map { ZalleRiaIntent.Dismiss }
            .subscribe(intents)

        val presenter = createPresenter()

        // State and effect subscriptions touch views, so they are observed on the main thread and
        // collected in disposables.
        presenter?.let {
            it
                .getStates()
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(::renderState)
                .let(disposables::add)

            it
                .getEffects()
                .observeOn(MainThreadScheduler.mainThread())
                .subscribe(::handleEvent)
                .let(disposables::add)

            it.bindIntents(intents, {})
        }

        return disposables
    }

    private val isSubmitEnabled: Boolean
        get() = displayManager.hasPendingActions()

    /**
     * Valid addresses are trimmed before saving. A blank entry gets the empty-address message, and
     * any other invalid entry gets the invalid-address one.
     */
    private fun onEmailEntered(email: String) {
        if (email.isValidEmail()) {
            intents.accept(ZalleRiaIntent.SaveEmail(email.trim()))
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

    private fun renderState(state: ZalleRiaViewState2) {
        // The container is always shown once a state arrives. The save and verify layouts stay
        // hidden while loading, even if the state flags them visible.
        binding.layout.visibility = true.toVisibility()
        binding.progress.visibility = state.isLoading.toVisibility()
        binding.title.text = state.title
        binding.mainText.text = state.mainText.boldSubstring(state.emailAddress)
        binding.saveEmailLayout.visibility = (!state.isLoading && state.isSaveLayoutVisible).toVisibility()
        binding.verifyEmailLayout.visibility = (!state.isLoading && state.isVerifyLayoutVisible).toVisibility()
        binding.zalleRiaVerifyButton.text = state.verifyButtonText
        // The icon is a resource id held as a number. It is left unchanged when null.
        state.icon?.let {
            binding.icon.setImageResource(it.toInt())
        }
    }

    private fun handleEvent(result: ValidationResult2) {
        when (result) {
            is ValidationResult2.ValidationEmailSentResult -> showToast(result.message)
            is ValidationResult2.EmailUpdatedResult -> showToast(result.message)
            is ValidationResult2.ErrorResult -> showToast(result.message)
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /**
     * GONE rather than INVISIBLE, so hidden layouts take no space.
     */
    private fun Boolean.toVisibility() = if (this) View.VISIBLE else View.GONE
}

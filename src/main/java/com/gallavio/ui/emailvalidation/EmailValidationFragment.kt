/*
 * Hosts the email-validation screen, which sends user intents to an EmailValidationViewModel and
 * shows the states and one-off results it sends back. In onStart the fragment builds the view
 * model, subscribes to its states and effects on the main thread, and routes button clicks and
 * dialog input into a PublishSubject of EmailEvent values. It then passes that subject to
 * processIntents. onResume pushes a Reset event. The view binding exists only between onCreateView
 * and onDestroyView.
 */
package com.gallavio.ui.emailvalidation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import app.dialog.DialogHelper
import app.display.ScreenNavigator
import app.email.EmailEvent
import app.email.EmailValidationViewModel
import app.email.EmailValidationViewState
import app.emailvalidation.EmailValidationResult
import app.emailvalidation.EmailValidationUseCases
import app.factory.ServiceProvider
import app.localization.MessageResolver
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import app.ui.binding.FragmentEmailValidationBinding
import app.view.clicks.clicks
import app.viewmodel.ViewModelFactories
import com.gallavio.android.activities.BasicFragment
import com.gallavio.util.StringUtil
import io.reactivex.rxjava3.subjects.PublishSubject

class EmailValidationFragment : BasicFragment() {
    /**
     * Holds the view binding only while the view exists; set in onCreateView and cleared in
     * onDestroyView.
     */
    private var binding: FragmentEmailValidationBinding? = null
    /**
     * Receives every EmailEvent sent to the view model; it must be created in onStart before
     * onResume or any click sends to it.
     */
    private lateinit var intentSubject: PublishSubject<EmailEvent>
    /**
     * Hands the text typed into the email dialog to onEmailEntered.
     */
    private val emailCallback = DialogHelper.InputCallback { onEmailEntered(it) }

    private val localization: MessageResolver by lazy { ServiceProvider.getSettings() }
    private val displayManager: ScreenNavigator by lazy { ServiceProvider.getAppSettings() }
    private val dialogManager: DialogHelper by lazy { ServiceProvider.getNetworkStack() }

    /**
     * Click streams let a click through only while hasPendingActions returns true.
     */
    private fun isSubmitEnabled(): Boolean {
        val enabled = displayManager.hasPendingActions()
        return enabled
    }

    private fun isValidEmail(email: String): Boolean {
        return StringUtil.isEmail(email.trim())
    }

    /**
     * Opens the input dialog with an empty starting text; the entered value comes back through
     * emailCallback.
     */
    private fun showEmailDialog() {
        dialogManager.showCheckboxActivityDialog(
            activity,
            insertEmailTitle(localization),
            "",
            false,
            insertEmailOk(localization),
            emailCallback,
            insertEmailCancel(localization),
            null
        )
    }

    /**
     * Applies a full view state, so every field is overwritten on each emission except the icon.
     */
    private fun render(viewState: EmailValidationViewState) {
        val progress = getBinding().emailValidationProgress
        if (viewState.loading) {
            progress.show()
        } else {
            progress.hide()
        }

        getBinding().emailValidationText.text = viewState.message
        getBinding().emailValidationMainEmailText.text = viewState.mainEmailText
        getBinding().emailValidationSendEmailButton.also {
            it.isVisible = viewState.sendEmailButtonVisible
            it.text = viewState.sendEmailButtonText
        }
        // The card is shown or hidden together with the send button, using the same flag.
        getBinding().emailValidationCard.isVisible = viewState.sendEmailButtonVisible

        // A null icon leaves the image already set, so the previous icon stays on screen.
        viewState.icon?.let {
            getBinding().emailValidationIcon.setImageResource(it)
        }
    }

    /**
     * All three result types are reported the same way, as a long toast with the result's message.
     */
    private fun handleEvent(event: EmailValidationResult) {
        when(event) {
            is EmailValidationResult.ValidationEmailSentResult -> {
                showToast(event.message)
            }
            is EmailValidationResult.EmailUpdatedResult -> {
                showToast(event.message)
            }
            is EmailValidationResult.ErrorResult -> {
                showToast(event.message)
            }
        }
    }

    private fun showToast(it: String) {
        Toast.makeText(context, it, Toast.LENGTH_LONG).show()
    }

    /**
     * Throws if called before onCreateView or after onDestroyView, because binding is null there.
     */
    private fun getBinding() = binding!!

    private fun onEmailEntered(email: String) {
        if (isValidEmail(email)) {
            intentSubject.onNext(EmailEvent.SaveEmail(email.trim()))
        } else if (email.isBlank()) {
            displayManager.showMessage(localization.getString("common_empty_email_address"))
        } else {
            displayManager.showMessage(localization.getString("common_invalid_email_address"))
        }
    }

    private fun insertEmailTitle(loc: MessageResolver) = loc.getString("insert_email_dialog_title")
    private fun insertEmailOk(loc: MessageResolver) = loc.getString("insert_email_dialog_ok")
    private fun insertEmailCancel(loc: MessageResolver) = loc.getString("insert_email_dialog_cancel")

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentEmailValidationBinding.inflate(inflater, container, false)
        val view = getBinding().root
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment keeps no reference to a destroyed view.
        binding = null
    }

    override fun onResume() {
        super.onResume()
        // onStart runs before onResume, so intentSubject is already initialized when Reset is
        // sent.
        intentSubject.onNext(EmailEvent.Reset)
    }

    override fun onStart() {
        super.onStart()
        // Every start creates a new subject, and it is passed to processIntents again at the end
        // of this method.
        intentSubject = PublishSubject.create()
        // The factory runs only when ViewModelProvider has no view model of this class for this
        // fragment yet; otherwise the existing instance is returned.
        val factory = ViewModelFactories.viewModelFactory {
            val service = ServiceProvider.getUserEmailRepository(context)
            EmailValidationUseCases(service).let { useCases -> EmailValidationViewModel(service, localization,
                useCases
            )
            }
        }
        val viewModel = ViewModelProvider(this, factory).get(EmailValidationViewModel::class.java)

        disposable.add(
            viewModel
                .getStates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    render(it)
                }
        )

        disposable.add(
            viewModel
                .getEffects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    handleEvent(it)
                }
        )

        // A send-button click becomes a Dismiss event, sent only when isSubmitEnabled allows it.
        disposable.add(
            getBinding().emailValidationSendEmailButton
                .clicks()
                .filter { isSubmitEnabled() }
                .map { EmailEvent.Dismiss }
                .subscribe { intentSubject.onNext(it) }
        )

        // The change-address button opens the email dialog under the same gate instead of sending
        // an event directly.
        disposable.add(
            getBinding().btnChangeEmailAddress
                .clicks()
                .filter { isSubmitEnabled() }
                .subscribe {
                    showEmailDialog()
                }
        )

        // Feed the intents to the view model
        viewModel.processIntents(intentSubject, {})
    }
}

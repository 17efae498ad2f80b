/*
 * Screen where the user picks a standard or custom device backup, built around a view model that
 * receives events through a PublishSubject. onCreate creates the subject, the CompositeDisposable
 * and the subscriptions to view states and side effects. Later handlers depend on these existing.
 * States are cached in lastViewState and rendered to the radio buttons and quota text when a view
 * exists. The continue button either sends the selected mode or, for CUSTOM, first opens the
 * gallery manual backup screen and sends CUSTOM only after an OK result. A NavigateToNextScreen
 * effect moves to the home screen.
 */
package com.gallavio.android.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.ethiotelecom.androidsync.R
import com.gallavio.android.AppInitializer
import com.gallavio.android.manualbackup.gallery.GalleryManualBackupActivity
import com.gallavio.android.activities.BasicFragment
import com.gallavio.client.controller.Controller
import com.gallavio.client.customization.Customization
import com.gallavio.selectdevicebackup.SelectBackupEvent
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewModel
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState
import com.gallavio.selectdevicebackup.SelectDeviceBackupViewState.BackupMode
import com.gallavio.util.Logger
import com.gallavio.util.RxUtils
import com.jakewharton.rxbinding4.view.clicks
import app.display.ScreenNavigator
import app.factory.ServiceProvider
import app.localization.MessageResolver
import app.viewmodel.ViewModelFactories
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.subjects.PublishSubject

class SelectDeviceBackupFragment : BasicFragment(R.layout.fragment_select_device_backup) {

    companion object {
        const val TAG_LOG = "SelectDeviceBackupFragment"
    }

    /**
     * These lazy fields are resolved from the AppInitializer singleton on first access, not at
     * construction.
     */
    private val appInitializer by lazy { AppInitializer.getInstance() }
    private val localization: MessageResolver by lazy { appInitializer.localization }
    private val displayManager: ScreenNavigator by lazy { appInitializer.mainConfig }
    private val customization: Customization by lazy { appInitializer.storage }

    private lateinit var viewModel: SelectDeviceBackupViewModel
    private lateinit var intents: PublishSubject<SelectBackupEvent>
    private lateinit var disposable: CompositeDisposable
    private var lastViewState: SelectDeviceBackupViewState? = null

    /**
     * This and the next three handlers set both radio buttons by hand so that exactly one is
     * checked after any tap on a row or a button.
     */
    private fun onStandardOptionClick(v: View, view: View) {
        v.findViewById<RadioButton>(R.id.select_device_backup_option_standard_radio_button).isChecked = true
        v.findViewById<RadioButton>(R.id.select_device_backup_option_custom_radio_button).isChecked = false
    }

    private fun onStandardRadioClick(v: View, view: View) {
        v.findViewById<RadioButton>(R.id.select_device_backup_option_standard_radio_button).isChecked = true
        v.findViewById<RadioButton>(R.id.select_device_backup_option_custom_radio_button).isChecked = false
    }

    private fun onCustomOptionClick(v: View, view: View) {
        v.findViewById<RadioButton>(R.id.select_device_backup_option_standard_radio_button).isChecked = false
        v.findViewById<RadioButton>(R.id.select_device_backup_option_custom_radio_button).isChecked = true
    }

    private fun onCustomRadioClick(v: View, view: View) {
        v.findViewById<RadioButton>(R.id.select_device_backup_option_standard_radio_button).isChecked = false
        v.findViewById<RadioButton>(R.id.select_device_backup_option_custom_radio_button).isChecked = true
    }

    /**
     * Each of these getters looks the view up again on every access and relies on requireView, so
     * it throws if used while the fragment has no view.
     */
    private val customRadioButton: RadioButton
        get() = requireView().findViewById(R.id.select_device_backup_option_custom_radio_button)

    private val standardRadioButton: RadioButton
        get() = requireView().findViewById(R.id.select_device_backup_option_standard_radio_button)

    private val quotaText: TextView
        get() = requireView().findViewById(R.id.select_device_backup_quota)

    // render

    private fun renderViewState(viewState: SelectDeviceBackupViewState) {
        updateBackupMode(viewState.backupMode)
        updateQuotaText(viewState.accountQuota)
    }

    // event

    private fun handleEvent(event: SelectDeviceBackupViewModel.SideEffect) {
        // Only NavigateToNextScreen has an effect here, and any other side effect is ignored.
        when (event) {
            is SelectDeviceBackupViewModel.SideEffect.NavigateToNextScreen -> {
                displayManager.goToScreen(Controller.ScreenID.HOME_SCREEN_ID)
            }
            else -> {}
        }
    }

    /**
     * Passed as the onError handler, so a failing state stream is logged under TAG_LOG instead of
     * reaching RxJava's default error handler.
     */
    private object ErrorLogger : Consumer<Throwable> {
        private inline fun message() = "Error: "
        override fun accept(t: Throwable) {
            logError(t)
        }
        fun logError(error: Throwable) {
            Logger.error(TAG_LOG, { message() }, error)
        }
    }

    /**
     * Does the same job for the side-effect stream, with its own message prefix.
     */
    private object EventErrorLogger : Consumer<Throwable> {
        private inline fun message() = "Event error: "
        override fun accept(t: Throwable) {
            logError(t)
        }
        fun logError(error: Throwable) {
            Logger.error(TAG_LOG, { message() }, error)
        }
    }

    // update ui

    private fun updateBackupMode(mode: BackupMode) {
        // Both buttons are set in every branch, so a state always overrides whatever the user last
        // tapped.
        when (mode) {
            BackupMode.NONE -> {
                standardRadioButton.isChecked = false
                customRadioButton.isChecked = false
            }
            BackupMode.STANDARD -> {
                standardRadioButton.isChecked = true
                customRadioButton.isChecked = false
            }
            BackupMode.CUSTOM -> {
                standardRadioButton.isChecked = false
                customRadioButton.isChecked = true
            }
        }
    }

    private fun updateQuotaText(quota: String) {
        // The backslash keeps Kotlin from treating ${QUOTA} as a template, so the literal
        // placeholder is matched. For example, a quota of "5 GB" replaces every occurrence of
        // ${QUOTA} in the localized text.
        quotaText.text = localization.getString("select_device_backup_quota_available")
            .replace("\${QUOTA}", quota)
    }

    private fun getSelectedBackupMode(): BackupMode {
        // If both buttons were somehow checked, STANDARD wins; if neither is, the result is NONE.
        return when {
            standardRadioButton.isChecked -> BackupMode.STANDARD
            customRadioButton.isChecked -> BackupMode.CUSTOM
            else -> BackupMode.NONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // result of the custom backup screen started from the continue button
        if (requestCode == 1983849 && resultCode == Activity.RESULT_OK) {
            intents.onNext(SelectBackupEvent.SelectBackup(BackupMode.CUSTOM))
        }
    }

    fun onBackPressed() {
        // This relies on onCreate having already created intents, because the property is
        // lateinit.
        intents.onNext(SelectBackupEvent.Cancel)
    }

    // lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The disposable and the subject are created before any subscription or click handler can
        // use them.
        disposable = CompositeDisposable()
        intents = PublishSubject.create<SelectBackupEvent>()
        val factory = ViewModelFactories.viewModelFactory {
            ServiceProvider.createSelectDeviceBackup(requireContext(), customization)
        }
        // The factory lambda runs only when no view model exists yet for this fragment; otherwise
        // the retained instance is returned.
        viewModel = ViewModelProviders.of(
            this,
            factory
        ).get(SelectDeviceBackupViewModel::class.java)

        disposable.add(
            viewModel.getStates()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    lastViewState = it
                    // A state that arrives while there is no view is only cached, and
                    // onViewCreated renders it later.
                    if (view != null) renderViewState(it)
                }, ErrorLogger)
        )

        disposable.add(
            viewModel.getEffects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ handleEvent(it) }, EventErrorLogger)
        )

        // The start event is pushed from the callback given to processIntents rather than
        // directly here; the view model initializes the screen on Dismiss.
        viewModel.processIntents(intents) {
            intents.onNext(SelectBackupEvent.Dismiss)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Completing the subject ends the event stream that was handed to the view model.
        intents.onComplete()
        // This disposes every subscription in the composite, including the continue-button clicks
        // added in onViewCreated.
        RxUtils.disposeAndNull(disposable)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe calls skip any of these views that the layout does not contain.
        view.findViewById<View>(R.id.select_device_backup_option_standard)?.setOnClickListener { onStandardOptionClick(view, it) }
        view.findViewById<View>(R.id.select_device_backup_option_standard_radio_button)?.setOnClickListener { onStandardRadioClick(view, it) }
        view.findViewById<View>(R.id.select_device_backup_option_custom)?.setOnClickListener { onCustomOptionClick(view, it) }
        view.findViewById<View>(R.id.select_device_backup_option_custom_radio_button)?.setOnClickListener { onCustomRadioClick(view, it) }
        // This renders a state that arrived before the view was created.
        lastViewState?.let { renderViewState(it) }

        val continueButton = requireView().findViewById<View>(R.id.fragment_select_device_backup_continue_button)

        disposable.add(
            continueButton.clicks().subscribe(
                {
                    // CUSTOM is not sent straight away; it is sent from onActivityResult once the
                    // backup screen returns OK.
                    when (getSelectedBackupMode()) {
                        BackupMode.CUSTOM -> {
                            startActivityForResult(
                                GalleryManualBackupActivity.createIntentForFirstBackup(
                                    requireContext()
                                ),
                                1983849
                            )
                        }
                        else -> {
                            // This branch covers both STANDARD and NONE, so NONE is also sent when
                            // nothing is selected.
                            intents.onNext(SelectBackupEvent.SelectBackup(getSelectedBackupMode()))
                        }
                    }
                },
                BackupErrorLogger
            )
        )
    }

    /**
     * Logs errors from the continue-button click stream, in the same way as ErrorLogger.
     */
    private object BackupErrorLogger : Consumer<Throwable> {
        private inline fun message() = "Error: "
        override fun accept(t: Throwable) {
            logError(t)
        }
        fun logError(error: Throwable) {
            Logger.error(TAG_LOG, { message() }, error)
        }
    }
}

/*
 * Presents switches for a shared folder link's password, expiration and MS Office collaboration,
 * and sends each user change as an action to LinkPermissionsViewModel through a PublishSubject.
 * View states from the view model come back into applyViewState, which sets the switches and
 * subtitles while updatingFromViewState makes the switch listeners ignore those changes.
 * View-model events produce toasts, and on Saved the link goes to SharedLinkHandler and the
 * activity finishes. Each row and switch first checks isSharingAllowed, then
 * premiumFeatureHookStatus, which redirects to the upgrade screen for plan-gated features. The
 * subject exists only from onStart to onStop, and binding only from onCreateView to onDestroyView.
 */
package com.gallavio.android.activities

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.CompoundButton.OnCheckedChangeListener
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.ethiotelecom.androidsync.R
import com.gallavio.android.activities.premiumfeaturehook.PremiumFeatureHookUpgradeScreen
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ServerCaps
import com.gallavio.dal.PremiumFeatureHookStatus
import com.gallavio.dal.userfeature.UserFeature
import com.gallavio.features.model.Feature
import com.gallavio.folders.FolderLinksDataSource
import com.gallavio.folders.FoldersDataSource
import com.gallavio.folders.FoldersFilter
import com.gallavio.folders.FoldersViewRepository
import com.gallavio.util.RxUtils
import com.gallavio.util.Version
import databinding.LinkPermissionsBinding
import io.reactivex.subjects.PublishSubject
import linkpermissions.LinkPermissionsViewModel
import rx.RxSchedulers
import secureshare.SharedLinkHandler
import services.ServiceLocator
import ui.UiSchedulers
import viewmodel.ViewModelFactory
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Fragment used to configure the permissions of a shared folder link.
 */
class LinkPermissionsFragment constructor(
        private val editing: Boolean = false,
        private val folderId: String = ""
) : BaseFragment() {

    /**
     * Resolved from ServiceLocator on first use; userFeatureRepository backs both canShareLinks
     * and hasActiveFeature.
     */
    private val userFeatureRepository by lazy { ServiceLocator.getUserFeatureRepository() }
    private val navigationManager by lazy { ServiceLocator.getNavigationManager() }
    private val secureShareFolderFeatureCompat by lazy { ServiceLocator.getSecureShareFolderFeatureCompat() }

    /**
     * Any value at or below zero makes showExpirationPicker start on tomorrow; applyViewState
     * stores an absolute timestamp here, while setExpirationMillis stores whatever value it is
     * given.
     */
    private var expirationMillis: Long = -1
    /**
     * Holds the last password sent to the view model; turning the password switch off sends an
     * empty string.
     */
    private var password: String = ""
    /**
     * Holds the last collaboration flag sent; the switch itself changes only when a new view state
     * arrives.
     */
    private var msOfficeEnabled: Boolean = false
    // This is to prevent the switches to trigger events when their status is updated
    // because a viewState change.
    private var updatingFromViewState: Boolean = false
    // This is used to forward events to the view model
    private lateinit var subject: PublishSubject<LinkPermissionsViewModel.Action>

    /**
     * Until observeStatus emits something else, this stays FeatureNotSupported, so taps open the
     * dialogs rather than the upgrade screen.
     */
    private var premiumFeatureHookStatus = PremiumFeatureHookStatus.FeatureNotSupported
    /**
     * These six views are assigned from binding in onCreateView; any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var passwordSwitch: Switch
    private lateinit var expirationSwitch: Switch
    private lateinit var msOfficeCollaborationSwitch: Switch
    private lateinit var passwordSubtitle: TextView
    private lateinit var expirationSubtitle: TextView
    private lateinit var msOfficeCollaborationSubtitle: TextView

    /**
     * Non-null only between onCreateView and onDestroyView; every binding!! below relies on
     * running inside that window.
     */
    private var binding: LinkPermissionsBinding? = null

    /**
     * Opens the date picker on expirationMillis when it is positive, otherwise on now plus one
     * day. Only the negative button gets a custom handler; onCancel lets a switch listener turn
     * its switch back before a Refresh is requested.
     */
    private fun showExpirationPicker(onCancel: (() -> Unit)?) {
        val c = Calendar.getInstance()
        if (expirationMillis <= 0) {
            c.timeInMillis = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)
        } else {
            c.timeInMillis = expirationMillis
        }
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val dialog = DatePickerDialog(requireContext(), R.style.DialogTheme,
                { picker, year, month, day -> onExpirationDateSet(picker, year, month, day) },
                year, month, day)
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.common_cancel)) { dialogInterface, i ->
            onExpirationDialogButton(onCancel, dialogInterface, i)
        }
        // The earliest selectable moment is 24 hours ahead, so today can never be chosen.
        dialog.datePicker.minDate = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)
        dialog.show()
    }

    /**
     * The Calendar starts at the current time and only day, month and year are replaced, so the
     * hour and minute stay as now. Picking the day three days ahead gives a delta of about 3 ×
     * 86,400,000 = 259,200,000 ms.
     */
    private fun onExpirationDateSet(picker: DatePicker, year: Int, month: Int, day: Int) {
        val c = Calendar.getInstance()
        // Set the chosen expiration time
        c[Calendar.DAY_OF_MONTH] = day
        c[Calendar.MONTH] = month
        c[Calendar.YEAR] = year
        val expiration = c.time
        // Calculate the delta between the current timestamp and the chosen expiration
        val delta = expiration.time - System.currentTimeMillis()
        // Sends the delta from now, not a timestamp; setExpirationMillis then converts it to
        // minutes.
        setExpirationMillis(delta)
    }

    /**
     * Only the Cancel button acts here. The optional onCancel reverts the switch, and the Refresh
     * then reloads the state.
     */
    private fun onExpirationDialogButton(onCancel: (() -> Unit)?, dialogInterface: DialogInterface, i: Int) {
        if (i == DialogInterface.BUTTON_NEGATIVE) {
            onCancel?.invoke()
            // Request a refresh
            subject.onNext(LinkPermissionsViewModel.Action.Refresh(folderId))
        }
    }

    /**
     * Not cancelable, so the dialog closes only through Save or Cancel. Each path either sets a
     * password, or runs onCancel and requests a Refresh.
     */
    private fun showPasswordDialog(onCancel: (() -> Unit)?) {
        val alertDialog = AlertDialog.Builder(activity, R.style.DialogTheme)
        alertDialog.setTitle(getString(R.string.link_permissions_set_password))
        alertDialog.setCancelable(false)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_request_password, null)
        alertDialog.setView(dialogView)
        alertDialog.setPositiveButton(R.string.common_save) { dialog, id ->
            onPasswordSaved(dialogView, onCancel, dialog, id)
        }
        alertDialog.setNegativeButton(R.string.common_cancel) { dialog, which ->
            onPasswordCancelled(onCancel, dialog, which)
        }
        val passwordDialog = alertDialog.create()
        passwordDialog.show()
        // Stretches the shown dialog to full screen width, with the height fitted to its content.
        passwordDialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)

    }

    /**
     * Reads the EditText from the inflated dialog view. Empty input is refused with a toast and
     * handled like Cancel, so the switch reverts and the state is reloaded.
     */
    private fun onPasswordSaved(dialogView: View, onCancel: (() -> Unit)?, dialog: DialogInterface, id: Int) {
        val passwordText = dialogView.findViewById<EditText>(R.id.linkpassword)
        val inputPassword = passwordText.text.toString()
        if (inputPassword.isNotEmpty()) {
            setPassword(inputPassword)
        } else {
            Toast.makeText(activity, R.string.link_permissions_setpassword_empty, Toast.LENGTH_LONG).show()
            onCancel?.invoke()
            subject.onNext(LinkPermissionsViewModel.Action.Refresh(folderId))
        }
    }

    /**
     * Same path as an empty save: revert through onCancel, then ask the view model to reload.
     */
    private fun onPasswordCancelled(onCancel: (() -> Unit)?, dialog: DialogInterface, which: Int) {
        onCancel?.invoke()
        subject.onNext(LinkPermissionsViewModel.Action.Refresh(folderId))
    }

    /**
     * Starts the upgrade screen through the shared navigation manager rather than calling
     * startActivity directly.
     */
    private fun openPremiumUpgrade() {
        val intent = Intent(activity, PremiumFeatureHookUpgradeScreen::class.java)
        navigationManager.navigate(activity, intent)
    }

    /**
     * The factory calls this only when ViewModelProviders has no stored instance for this
     * fragment. A view model kept across configuration changes therefore keeps the repository it
     * was first built with.
     */
    private fun buildViewModel(): LinkPermissionsViewModel {
        val foldersRepository = FoldersViewRepository(
                FoldersFilter.Default,
                FoldersDataSource(),
                FolderLinksDataSource(),
                ServiceLocator.getMediaClient(),
                ServiceLocator.getFolderClient(),
                ServerCaps.from(Controller.getInstance())
        )
        return LinkPermissionsViewModel(foldersRepository, ServiceLocator.getConfiguration().getPageSize())
    }

    /**
     * Both conditions must hold: the server version must be at least the parsed threshold, and
     * VIEWANDEDIT must be present in any status. This decides whether the MS Office row is shown
     * at all.
     */
    private fun canShareLinks(): Boolean =
        ServerCaps.from(Controller.getInstance()).getServerVersion() >= Version.parse("25.0.0.3")
                && userFeatureRepository.getFeature(UserFeature.VIEWANDEDIT).isPresent()

    /**
     * Requires the feature to be present and ACTIVE. A present but inactive feature returns false,
     * which sends MS Office changes to the upgrade screen.
     */
    private fun hasActiveFeature(userFeature: UserFeature): Boolean {
        val feature = userFeatureRepository.getFeature(userFeature)
        return feature.isPresent() && feature.get().status == Feature.Status.ACTIVE
    }

    /**
     * Only reveals the premium badges for expiration and password; nothing here hides them again
     * if the status later changes.
     */
    private fun onPremiumStatusChanged(status: PremiumFeatureHookStatus) {
        premiumFeatureHookStatus = status
        if (status == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan) {
            binding!!.premiumexpiration.visibility = View.VISIBLE
            binding!!.premiumpassword.visibility = View.VISIBLE
        }
    }

    /**
     * A tap on the row, not the switch, opens the picker with no onCancel, because the switch was
     * not changed and needs no revert.
     */
    private fun onExpirationClicked(v: View?) {
        if (isSharingAllowed()) {
            if (premiumFeatureHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan) {
                openPremiumUpgrade()
            } else {
                showExpirationPicker(null)
            }
        }
    }

    /**
     * As with expiration, a tap on the row opens the dialog without an onCancel, since the switch
     * has not moved.
     */
    private fun onPasswordClicked(v: View?) {
        if (isSharingAllowed()) {
            if (premiumFeatureHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan) {
                openPremiumUpgrade()
            } else {
                showPasswordDialog(null)
            }
        }
    }

    /**
     * Unlike the other two rows, this one also needs an ACTIVE VIEWANDEDIT feature. It sends the
     * inverse of the current switch state and leaves the switch for the next view state to update.
     */
    private fun onMsOfficeClicked(view: View?) {
        if (isSharingAllowed()) {

            if (premiumFeatureHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan ||
                    !(hasActiveFeature(UserFeature.VIEWANDEDIT))) {
                openPremiumUpgrade()
            } else {
                setMsOfficeEnabled(!msOfficeCollaborationSwitch.isChecked)
            }
        }
    }

    /**
     * Detaching the listener while isChecked changes stops onCheckedChanged from running again and
     * undoing the revert. Callers pass their own listener (this) to be reattached.
     */
    private fun setCheckedSilently(switch: CompoundButton, checked: Boolean, listener: OnCheckedChangeListener) {
        switch.setOnCheckedChangeListener(null)
        switch.isChecked = checked
        switch.setOnCheckedChangeListener(listener)
    }

    /**
     * Integer division truncates to whole minutes, e.g. 259,200,000 ms / 1000 / 60 = 4320; a value
     * of 0 is sent when the switch is turned off.
     */
    private fun setExpirationMillis(expirationMillis: Long) {
        this.expirationMillis = expirationMillis
        subject.onNext(LinkPermissionsViewModel
                .Action.SetExpiration(folderId, this.expirationMillis / 1000 / 60))
    }

    /**
     * Stores the flag and forwards it; a confirmation toast comes later through handleViewEvent.
     */
    private fun setMsOfficeEnabled(enable: Boolean) {
        msOfficeEnabled = enable
        subject.onNext(LinkPermissionsViewModel
                .Action.SetMsOfficeCollaboration(folderId, msOfficeEnabled))
    }

    private fun setPassword(password: String) {
        this.password = password
        subject.onNext(LinkPermissionsViewModel.Action
                .SetPassword(folderId, this.password))
    }

    /**
     * When editing an existing link, the Save item is removed, so the Save action is only offered
     * for a new link.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (menu.findItem(R.menu.menu_link_permissions) == null) {
            inflater.inflate(R.menu.menu_link_permissions, menu)
            if (editing) {
                menu.removeItem(R.id.menuid_link_save)
            }
        }
        // The superclass is called after inflation so any items it adds go into the same menu.
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * startWith plus distinctUntilChanged delivers the initial FeatureNotSupported once and drops
     * repeated statuses. Upstream work runs on the io scheduler and results reach
     * onPremiumStatusChanged on the main thread.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = LinkPermissionsBinding.inflate(inflater, container, false)
        // Observe the premium feature hook status
        secureShareFolderFeatureCompat.observeStatus()
                .startWith(PremiumFeatureHookStatus.FeatureNotSupported)
                .distinctUntilChanged()
                .observeOn(UiSchedulers.mainThread())
                .subscribeOn(RxSchedulers.io())
                .subscribe({ status -> onPremiumStatusChanged(status) }, RxUtils.LOG_ERROR)

        passwordSubtitle = binding!!.passwordsubtitle
        expirationSubtitle = binding!!.expirationsubtitle
        msOfficeCollaborationSubtitle = binding!!.msofficesubtitle
        passwordSwitch = binding!!.passwordswitch
        expirationSwitch = binding!!.expirationswitch
        msOfficeCollaborationSwitch = binding!!.msofficeswitch

        binding!!.expirationlayout.setOnClickListener { v -> onExpirationClicked(v) }

        binding!!.passwordlayout.setOnClickListener { v -> onPasswordClicked(v) }

        // The sharing check comes before the updatingFromViewState check, so while sharing is
        // disabled even view-state updates are turned back.
        passwordSwitch.setOnCheckedChangeListener(object: OnCheckedChangeListener {
            override fun onCheckedChanged(switch: CompoundButton, checked: Boolean) {
                if (!isSharingAllowed()) {
                    // Reset the checked status to its original value
                    setCheckedSilently(passwordSwitch, !checked, this)
                    return
                }

                // If we are setting the state from viewState there is no need to do anything else
                if (updatingFromViewState) {
                    return
                }

                if (premiumFeatureHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan) {
                    // The user is trying to enable/disable the feature, but he is not entitled to use it
                    // Reset the checked status to its original value
                    setCheckedSilently(passwordSwitch, !checked, this)
                    openPremiumUpgrade()
                } else if (checked) {
                    // If the dialog is cancelled or saved empty, this callback turns the switch
                    // back to unchecked without firing the listener.
                    showPasswordDialog({
                        setCheckedSilently(passwordSwitch, !checked, this)
                    })
                } else {
                    // Turning the switch off clears the password by sending an empty string, which
                    // handleViewEvent reports as a removal.
                    setPassword("")
                }
            }
        })

        expirationSwitch.setOnCheckedChangeListener(object : OnCheckedChangeListener {
            override fun onCheckedChanged(switch: CompoundButton, checked: Boolean) {
                if (!isSharingAllowed()) {
                    // Reset the checked status to its original value
                    setCheckedSilently(expirationSwitch, !checked, this)
                    return
                }

                // If we are setting the state from viewState there is no need to do anything else
                if (updatingFromViewState) {
                    return
                }

                if (premiumFeatureHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan) {
                    // The user is trying to enable/disable the feature, but he is not entitled to use it
                    // Reset the checked status to its original value
                    setCheckedSilently(expirationSwitch, !checked, this)
                    openPremiumUpgrade()
                } else if (checked) {
                    // A cancelled picker turns the switch back to unchecked through this callback.
                    showExpirationPicker({
                        setCheckedSilently(expirationSwitch, !checked, this)
                    })
                } else {
                    // Zero minutes is sent to remove the expiration; handleViewEvent treats an
                    // ExpirationChanged of 0L as a removal.
                    setExpirationMillis(0)
                }
            }
        })

        // Evaluated once, with the status and feature at view creation; later status emissions do
        // not change this badge.
        if (premiumFeatureHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan ||
                !hasActiveFeature(UserFeature.VIEWANDEDIT)) {
            binding!!.premiummsoffice.visibility = View.VISIBLE
        }

        binding!!.msofficelayout.setOnClickListener { v -> onMsOfficeClicked(v) }

        msOfficeCollaborationSwitch.setOnCheckedChangeListener(object : OnCheckedChangeListener {
            override fun onCheckedChanged(switch: CompoundButton, checked: Boolean) {
                if (!isSharingAllowed()) {
                    // Reset the checked status to its original value
                    setCheckedSilently(msOfficeCollaborationSwitch, !checked, this)
                    return
                }

                // If we are setting the state from viewState there is no need to do anything else
                if (updatingFromViewState) {
                    return
                }

                // The same gate as onMsOfficeClicked: a plan-gated status or an inactive
                // VIEWANDEDIT feature reverts the switch and opens the upgrade screen.
                if (premiumFeatureHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan ||
                        !(hasActiveFeature(UserFeature.VIEWANDEDIT))) {
                    // The user is trying to enable/disable the feature, but he is not entitled to use it
                    // Reset the checked status to its original value
                    setCheckedSilently(msOfficeCollaborationSwitch, !checked, this)
                    openPremiumUpgrade()
                } else {
                    setMsOfficeEnabled(checked)
                }
            }
        })
        // The whole collaboration row is hidden unless canShareLinks passes.
        binding!!.msofficelayout.visibility = if (canShareLinks()) View.VISIBLE else View.GONE
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called.
        setHasOptionsMenu(true)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the view hierarchy be collected; later binding!! calls would
        // throw.
        binding = null
    }

    /**
     * Save is handled here; every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var handled: Boolean
        val id = item.itemId
        if (id == R.id.menuid_link_save) {
            // Request a save
            saveSettings()
            handled = true
        } else { // Default menu handling
            handled = super.onOptionsItemSelected(item)
        }
        return handled
    }

    override fun onStart() {
        super.onStart()
        // A new subject is made on each start because onStop completes the previous one, and a
        // completed subject cannot emit again.
        subject = PublishSubject.create()
        // The factory lambda runs only if no LinkPermissionsViewModel is stored yet for this
        // fragment.
        val viewModel = ViewModelProviders.of(this, ViewModelFactory.modelFactory { buildViewModel() })
                .get(LinkPermissionsViewModel::class.java)
        // distinctUntilChanged skips view states equal to the last one, so applyViewState runs
        // only on real changes.
        disposables.add(viewModel.observeViewState()
                .distinctUntilChanged()
                .observeOn(UiSchedulers.mainThread())
                .subscribe { viewState: LinkPermissionsViewModel.ViewState -> applyViewState(viewState) }
        )
        disposables.add(viewModel.observeEvents()
                .observeOn(UiSchedulers.mainThread())
                .subscribe { viewEvent: LinkPermissionsViewModel.Event -> handleViewEvent(viewEvent) }
        )
        // Once bound, an editing screen asks for a Refresh so the existing link settings load into
        // the switches.
        viewModel.bind(subject) {
            if (editing) {
                subject.onNext(LinkPermissionsViewModel
                        .Action.Refresh(folderId))
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Ends the action stream for this start cycle; later onNext calls on the completed subject
        // are dropped by RxJava.
        subject.onComplete()
    }

    /**
     * The try/finally makes sure the flag is reset even if a view update throws; otherwise the
     * switch listeners would ignore every later user change.
     */
    fun applyViewState(viewState: LinkPermissionsViewModel.ViewState) {
        updatingFromViewState = true
        try {
            // Update visibility
            binding!!.loading.visibility = if (viewState.loading) View.VISIBLE else View.GONE
            val folders = viewState.links
            for (folder in folders) {
                // Links are matched by comparing folderid as a string with folderId; if none
                // matches, only the loading indicator changes.
                if (folder.folderid.toString() == folderId) {
                    if (folder.expires > 0) {
                        // expires is treated as minutes remaining, e.g. 4320 becomes 259,200,000
                        // ms added to now. The result is stored as an absolute timestamp that
                        // seeds the next picker.
                        val expirationMillis = TimeUnit.MINUTES.toMillis(folder.expires)
                        val expirationDate = Date(expirationMillis + System.currentTimeMillis())
                        this.expirationMillis = expirationDate.time
                        val now = Calendar.getInstance()
                        val nowDay = now.get(Calendar.DAY_OF_YEAR)
                        val dateCalendar = Calendar.getInstance()
                        dateCalendar.time = expirationDate
                        val expirationDay = dateCalendar.get(Calendar.DAY_OF_YEAR)
                        // Only DAY_OF_YEAR is compared; a match shows the "today" text, otherwise
                        // the date is formatted as day, full month name and year.
                        if (nowDay == expirationDay) {
                            expirationSubtitle.text = getString(R.string.link_permissions_expiration_today)
                        } else {
                            val format = SimpleDateFormat("dd MMMM yyyy")
                            expirationSubtitle.text = format.format(expirationDate)
                        }
                        expirationSwitch.isChecked = true
                    } else {
                        expirationSubtitle.text = getString(R.string.link_permissions_expiration_off)
                        expirationSwitch.isChecked = false
                    }
                    // Only a flag is received, so the subtitle says whether a password is set,
                    // never the password.
                    if (folder.password) {
                        passwordSubtitle.text = getString(R.string.link_permissions_password_enabled)
                        passwordSwitch.isChecked = true
                    } else {
                        passwordSubtitle.text = getString(R.string.link_permissions_password_disabled)
                        passwordSwitch.isChecked = false
                    }
                    // allowchanges drives the collaboration switch and its subtitle.
                    if (folder.allowchanges) {
                        msOfficeCollaborationSubtitle.text = getString(R.string.link_permissions_msoffice_enabled)
                        msOfficeCollaborationSwitch.isChecked = true
                    } else {
                        msOfficeCollaborationSubtitle.text = getString(R.string.link_permissions_msoffice_disabled)
                        msOfficeCollaborationSwitch.isChecked = false
                    }
                }
            }
        } finally {
            updatingFromViewState = false
        }
    }

    /**
     * Turns view-model events into toasts. Empty password and zero expiration count as removals.
     */
    fun handleViewEvent(viewEvent: LinkPermissionsViewModel.Event) {
        if (viewEvent is LinkPermissionsViewModel.Event.PasswordChanged) {
            if (viewEvent.password.isEmpty()) {
                Toast.makeText(this@LinkPermissionsFragment.activity, R.string.link_permissions_removed_password, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this@LinkPermissionsFragment.activity, R.string.link_permissions_setpassword_completed, Toast.LENGTH_LONG).show()
            }
        } else if (viewEvent is LinkPermissionsViewModel.Event.ExpirationChanged) {
            if (viewEvent.expiration == 0L) {
                Toast.makeText(this@LinkPermissionsFragment.activity, R.string.link_permissions_expiration_removed, Toast.LENGTH_LONG).show()
            } else {
                // The expiration was set
                Toast.makeText(this@LinkPermissionsFragment.activity, R.string.link_permissions_setexpiration_completed, Toast.LENGTH_LONG).show()
            }
        } else if (viewEvent is LinkPermissionsViewModel.Event.MsOfficeCollaborationChanged) {
            if (viewEvent.enabled) {
                // The ms office collaboration was enabled
                Toast.makeText(this@LinkPermissionsFragment.activity, R.string.link_permissions_setmsoffice_enable_completed, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this@LinkPermissionsFragment.activity, R.string.link_permissions_setmsoffice_disable_completed, Toast.LENGTH_LONG).show()
            }
        } else if (viewEvent is LinkPermissionsViewModel.Event.Saved) {
            // Saved hands the resulting link to SharedLinkHandler and then finishes the hosting
            // activity, if there is one.
            SharedLinkHandler().handle(this@LinkPermissionsFragment.activity, viewEvent.link)
            this@LinkPermissionsFragment.activity?.finish()
        }
    }

    /**
     * Only queues a Save action; the result arrives later as a Saved event, and the returned false
     * is ignored by onOptionsItemSelected.
     */
    private fun saveSettings(): Boolean {
        subject.onNext(LinkPermissionsViewModel
                .Action.Save(folderId))
        return false
    }

    /**
     * Read from the controller's customization on each call, so a change there applies to the next
     * tap or toggle.
     */
    private fun isSharingAllowed() : Boolean {
        return Controller.getInstance().getCustomization().isShareLinkEnabled()
    }

    companion object
}

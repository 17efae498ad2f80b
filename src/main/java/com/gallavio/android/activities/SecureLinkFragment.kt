/*
 * Drives a secure-link settings screen whose subclasses supply the view model, the shared item, an
 * error title and a members adapter. User input from switches, rows, menu items and dialogs
 * becomes SecureLinkAction values pushed into a PublishSubject that the view model consumes. The
 * view model answers with view states, drawn by render, and one-off events, handled by
 * renderEvent. A separate premium-hook status stream decides whether the expiration and password
 * options act directly, open the upgrade screen or stay hidden. The subject and both subscriptions
 * are rebuilt in each onStart, and the subject is completed in onStop.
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
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.gallavio.android.activities.premiumfeaturehook.PremiumFeatureHookUpgradeScreen
import app.dialog.PlatformLocator
import app.factory.ServiceProvider
import app.collection.NamedItem
import app.localization.MessageResolver
import app.navigation.Launcher
import app.securelink.ItemId
import app.securelink.SecureLinkAction
import app.securelink.SecureLinkSharer
import app.securelink.SecureLinkViewModel
import app.securelink.SecureLinkViewState
import app.ui.binding.SecureLinkFragmentBinding
import app.view.clicks.clicks
import app.viewmodel.ViewModelFactories
import com.ethiotelecom.androidsync.R
import com.gallavio.android.AppInitializer
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.ErrorNotifier
import com.gallavio.dal.PremiumFeatureHookStatus
import com.gallavio.util.Logger
import com.gallavio.util.RxUtils
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import secureshare.SecureShareFolderFeatureCompat

abstract class SecureLinkFragment : BasicFragment() {
    /**
     * Created in onStart; every handler below that calls onNext relies on onStart having run
     * first.
     */
    private lateinit var subject: PublishSubject<SecureLinkAction>
    private val navigationManager: Launcher by lazy { ServiceProvider.createActivityTracker() }
    private val localization: MessageResolver by lazy { AppInitializer.getInstance().localization }
    private val secureLinksFeatureCompat: SecureShareFolderFeatureCompat by lazy { ServiceProvider.createCouponRepository() }
    /**
     * Set in onCreateView and cleared in onDestroyView, so the binding!! uses below hold only
     * while the view exists.
     */
    internal var binding: SecureLinkFragmentBinding? = null
    /**
     * True only while render runs, so switch listeners can ignore the isChecked changes that
     * render makes itself.
     */
    private var rendering: Boolean = false
    /**
     * Shared by render, which loads it from the state, showCalendarDialog, which starts the picker
     * on it, and onExpirationDateSet, which stores the picked value.
     */
    private var expirationDate: Long? = null
    /**
     * Stays FeatureNotSupported until the hook-status stream in onCreateView emits, so premium
     * options behave as unsupported until then.
     */
    private var premiumFeatureHookStatus: PremiumFeatureHookStatus = PremiumFeatureHookStatus.FeatureNotSupported

    protected abstract fun createViewModel(): SecureLinkViewModel
    protected abstract fun getSharedItem(): ItemId
    protected abstract fun getErrorTitle(): String

    protected abstract fun createMembersAdapter(members: List<NamedItem>): RecyclerView.Adapter<MemberViewHolder>?

    fun isCollaborationAllowed(): Boolean =
        Controller.getInstance().connectionProvider.hasPendingActions()

    /**
     * requireArguments throws if the fragment was created without an arguments bundle, and a
     * missing key reads as false.
     */
    private fun isEditMode(): Boolean = requireArguments().getBoolean(ARGUMENT_EDIT_MODE)

    internal fun isFeatureActive(): Boolean =
        premiumFeatureHookStatus == PremiumFeatureHookStatus.FeatureActive

    internal fun isFeatureActivatable(): Boolean =
        premiumFeatureHookStatus == PremiumFeatureHookStatus.FeatureActivatableByPromotedPlan

    private fun isPremiumOrActivatable(): Boolean =
        isFeatureActive() || isFeatureActivatable()

    private fun getGenericErrorMessage(): String =
        "Something went wrong is secure link handling"

    /**
     * Does nothing when isCollaborationAllowed is false; otherwise an activatable feature leads to
     * the upgrade screen instead of the picker.
     */
    private fun onExpirationClick(v: View) {
        if (isCollaborationAllowed()) {
            if (isFeatureActivatable()) {
                openUpgradeScreen()
            } else {
                showCalendarDialog()
            }
        }
    }

    /**
     * cancelAction runs only from the dialog's Cancel button, which lets the expiration switch
     * uncheck itself when the user backs out.
     */
    internal fun showCalendarDialog(cancelAction: (() -> Unit)? = null) {
        // Tomorrow, at the current time of day: ONE_DAY_MILLIS is 86,400,000 ms later than now.
        val initialDate = System.currentTimeMillis() + ONE_DAY_MILLIS
        val calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Opens on the stored expiration if there is one, else on tomorrow.
        calendar.timeInMillis = expirationDate ?: initialDate
        val datePickerDialog = DatePickerDialog(
            requireContext(), R.style.DialogTheme,
            { _, year, monthOfYear, dayOfMonth ->
                onExpirationDateSet(year, monthOfYear, dayOfMonth)
            },
            calendar[Calendar.YEAR],
            calendar[Calendar.MONTH],
            calendar[Calendar.DAY_OF_MONTH],
        )
        datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.common_cancel)) { dialogInterface, i ->
            onExpirationDialogCancel(cancelAction, dialogInterface, i)
        }
        // Blocks choosing today or any earlier day, since minDate is now plus one day.
        datePickerDialog.datePicker.minDate = initialDate
        datePickerDialog.show()
    }

    /**
     * Builds the expiry as 23:59:00 UTC on the chosen day, sends it to the view model and keeps it
     * locally for the next picker.
     */
    private fun onExpirationDateSet(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // Date is at UTC, so reset the local time
        val calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // The milliseconds field is not reset, so it keeps whatever value it had when this
        // calendar was created.
        calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
        calendar[Calendar.MONTH] = monthOfYear
        calendar[Calendar.YEAR] = year
        calendar[Calendar.HOUR_OF_DAY] = 23
        calendar[Calendar.MINUTE] = 59
        calendar[Calendar.SECOND] = 0

        subject.onNext(SecureLinkAction.SetExpirationDate(calendar.time.time))
        expirationDate = calendar.time.time
    }

    private fun onExpirationDialogCancel(cancelAction: (() -> Unit)?, dialogInterface: DialogInterface, i: Int) {
        // Only the negative button is mapped, and with no cancelAction nothing happens.
        when(i) {
            DialogInterface.BUTTON_NEGATIVE -> cancelAction?.let { it -> it() }
        }
    }

    /**
     * Detaching the listener first lets a switch be reverted without calling its own
     * onCheckedChanged again; the given listener is then attached again.
     */
    internal fun setCheckedSilently(switchView: CompoundButton, checked: Boolean, listener: CompoundButton.OnCheckedChangeListener?) {
        switchView.setOnCheckedChangeListener(null)
        switchView.isChecked = checked
        switchView.setOnCheckedChangeListener(listener)
    }

    /**
     * Same gating as onExpirationClick: no action without collaboration, upgrade screen when only
     * activatable.
     */
    private fun onPasswordClick(v: View) {
        if (isCollaborationAllowed()) {
            if (isFeatureActivatable()) {
                openUpgradeScreen()
            } else {
                showPasswordDialog()
            }
        }
    }

    private fun logEvent(key: String) {
        ErrorNotifier.showErrorKey(key)
    }

    /**
     * Not cancelable, so the dialog closes only through OK or Cancel and one of the two handlers
     * always runs.
     */
    internal fun showPasswordDialog(cancelAction: (() -> Unit)? = null) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity, R.style.DialogTheme)
        builder.setTitle(getString(R.string.link_permissions_set_password))
        builder.setCancelable(false)
        // Inflated with a null parent because AlertDialog supplies its own container.
        val view = layoutInflater.inflate(R.layout.dialog_request_password, null)
        builder.setView(view)

        builder.setPositiveButton(R.string.common_ok) { dialog, _ ->
            onPasswordDialogConfirmed(view, cancelAction, dialog)
        }

        builder.setNegativeButton(R.string.common_cancel) { dialog, _ ->
            onPasswordDialogCancelled(cancelAction, dialog)
        }

        val dialog = builder.create()
        dialog.show()
        // Widened after show, because the dialog window is set up by show.
        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * An empty password sends no action and runs cancelAction, so the password switch reverts just
     * as it does on Cancel.
     */
    private fun onPasswordDialogConfirmed(view: View, cancelAction: (() -> Unit)?, dialog: DialogInterface) {
        val password = view.findViewById<EditText>(R.id.linkpassword).text.toString()
        if (password.isNotEmpty()) {
            subject.onNext(SecureLinkAction.SetPassword(password))
        } else {
            Toast.makeText(activity, R.string.link_permissions_setpassword_empty, Toast.LENGTH_LONG).show()
            cancelAction?.let { it -> it() }
        }
    }

    private fun onPasswordDialogCancelled(cancelAction: (() -> Unit)?, dialog: DialogInterface) {
        cancelAction?.let { it -> it() }
    }

    /**
     * The Launcher starts the intent from this fragment's activity.
     */
    internal fun openUpgradeScreen() {
        val intent = Intent(activity, PremiumFeatureHookUpgradeScreen::class.java)
        navigationManager.start(activity, intent)
    }

    fun onBackPressed(): Boolean = false

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_secure_link, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = SecureLinkFragmentBinding.inflate(inflater, container, false)
        // startWithItem gives an immediate FeatureNotSupported, and distinctUntilChanged drops
        // repeats, so the handler runs once per real status change; the value is read on the main
        // thread.
        secureLinksFeatureCompat.observeHookStatus()
            .startWithItem(PremiumFeatureHookStatus.FeatureNotSupported)
            .distinctUntilChanged()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                premiumFeatureHookStatus = it
                // The pro-hook badges are only ever made visible here; a later status change does
                // not hide them.
                if (isFeatureActivatable()) {
                    binding!!.proHookExpiration.visibility = View.VISIBLE
                    binding!!.proHookPassword.visibility = View.VISIBLE
                }
            }, RxUtils.logError)

        binding!!.expirationLayout.setOnClickListener { v -> onExpirationClick(v) }
        binding!!.passwordLayout.setOnClickListener { v -> onPasswordClick(v) }

        // Each switch listener first reverts the toggle if collaboration is not allowed, then
        // ignores changes made by render, and only then acts.
        binding!!.collaborationSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (!isCollaborationAllowed()) {
                    // Passing this re-attaches the same listener after the silent revert.
                    setCheckedSilently(binding!!.collaborationSwitch, !isChecked, this)
                    return
                }
                if (rendering) return
                subject.onNext(SecureLinkAction.SetCollaborative(isChecked))
            }
        })
        binding!!.passwordSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (!isCollaborationAllowed()) {
                    setCheckedSilently(binding!!.passwordSwitch, !isChecked, this)
                    return
                }
                if (rendering) return
                // Activatable: undo the toggle and offer the upgrade; active: turning on asks for
                // a password, turning off sends Close; any other status leaves the switch as
                // toggled and sends nothing.
                if (isFeatureActivatable()) {
                    setCheckedSilently(binding!!.passwordSwitch, !isChecked, this)
                    openUpgradeScreen()
                } else if (isFeatureActive()) {
                    if (isChecked) {
                        // The lambda unchecks the switch if the dialog is cancelled or the
                        // password is empty.
                        showPasswordDialog {
                            setCheckedSilently(binding!!.passwordSwitch, false, this)
                        }
                    } else {
                        subject.onNext(SecureLinkAction.Close)
                    }
                }
            }
        })
        binding!!.expirationSwitch.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                if (!isCollaborationAllowed()) {
                    setCheckedSilently(binding!!.expirationSwitch, !isChecked, this)
                    return
                }
                if (rendering) return
                // Mirrors the password switch: activatable reverts and opens the upgrade screen,
                // active either opens the date picker or sends Dismiss when unchecked.
                if (isFeatureActivatable()) {
                    setCheckedSilently(binding!!.expirationSwitch, !isChecked, this)
                    openUpgradeScreen()
                } else if (isFeatureActive()) {
                    if (isChecked) {
                        showCalendarDialog {
                            setCheckedSilently(binding!!.expirationSwitch, false, this)
                        }
                    } else {
                        subject.onNext(SecureLinkAction.Dismiss)
                    }
                }
            }
        })

        binding!!.removeShareButton.clicks().subscribe({
            // Picks the confirmation text: the item's description is put in place of the literal
            // ${ITEM_DESCRIPTION} token, or a generic message is used when the description is
            // null.
            val shareDescription = getSharedItem().description()
            val removeDescription =
                if (shareDescription != null)
                    localization.getString("link_permissions_remove_share_confirmation").replace(
                        "\${ITEM_DESCRIPTION}",
                        shareDescription
                    )
                else
                    localization.getString("link_permissions_remove_share_confirmation_generic")
                // The confirm callback emits RemoveShare for the current shared item; cancel
                // passes no callback.
                PlatformLocator.getDialogs().createConfirmObservable(
                    requireContext(),
                    null,
                    removeDescription,
                    localization.getString("link_permissions_remove_share_confirmation_ok"),
                    { subject.onNext(SecureLinkAction.RemoveShare(getSharedItem())) },
                    localization.getString("link_permissions_remove_share_confirmation_cancel"),
                    null
                )
        }, RxUtils.logError)

        binding!!.membersList.layoutManager = LinearLayoutManager(requireContext())

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true)

        return binding!!.root
    }

    /**
     * Dropping the binding here lets the view be freed while the fragment instance outlives it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId: Int = item.itemId
        return when (itemId) {
            R.id.menuid_link_save -> {
                // Save and Share both carry the shared item and whether the premium feature is
                // currently active.
                subject.onNext(SecureLinkAction.Save(getSharedItem(), isFeatureActive()))
                true
            }
            R.id.menuid_link_share -> {
                subject.onNext(SecureLinkAction.Share(getSharedItem(), isFeatureActive()))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Edit mode shows Save and hides Share, the other mode the reverse; a menu without either
        // item is left as is.
        if (isEditMode()) {
            val saveItem = menu.findItem(R.id.menuid_link_save)
            saveItem?.let { menuItem -> menuItem.isVisible = true }
            val shareItem = menu.findItem(R.id.menuid_link_share)
            shareItem?.let { menuItem -> menuItem.isVisible = false }
        } else {
            val saveItem = menu.findItem(R.id.menuid_link_save)
            saveItem?.let { menuItem -> menuItem.isVisible = false }
            val shareItem = menu.findItem(R.id.menuid_link_share)
            shareItem?.let { menuItem -> menuItem.isVisible = true }
        }
    }

    override fun onStart() {
        super.onStart()
        // A fresh subject each start, because onStop completes the previous one and a completed
        // subject emits nothing further.
        subject = PublishSubject.create()
        // The factory lambda is used only when the ViewModelStore holds no SecureLinkViewModel
        // yet, so createViewModel is not called again for a retained instance.
        val viewModel: SecureLinkViewModel = ViewModelProviders.of(
            this, ViewModelFactories.viewModelFactory {
                createViewModel()
            }
        ).get(SecureLinkViewModel::class.java)

        disposable.add(
            viewModel.getStates()
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { render(it) }
        )

        disposable.add(
            viewModel.getEffects()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { renderEvent(it) }
        )
        // Hands the view model the action stream together with a lambda that emits Initialize for
        // the shared item.
        viewModel.processIntents(subject) { -> subject.onNext(SecureLinkAction.Initialize(getSharedItem())) }
    }

    override fun onStop() {
        super.onStop()
        subject.onComplete()
    }

    /**
     * The try/finally makes sure rendering is cleared even if drawing throws, otherwise every
     * later switch change would be ignored.
     */
    fun render(viewState: SecureLinkViewState) {
        rendering = true
        try {
            if (!viewState.hasCollaboration) {
                binding!!.collaborationLayout.visibility = View.GONE
            } else {
                binding!!.collaborationLayout.visibility = View.VISIBLE
                binding!!.collaborationSwitch.isChecked = viewState.collaborative
                binding!!.collaborationSubtitle.text = getString(R.string.link_permissions_collaboration_subtitle)
                // A new adapter is built from the state's members on every render that has
                // collaboration.
                binding!!.membersList.adapter = createMembersAdapter(viewState.members)
            }

            // Expiration and password rows appear only when the state allows permissions and the
            // hook status is active or activatable.
            if (!viewState.hasPermissions || !isPremiumOrActivatable()) {
                binding!!.expirationLayout.visibility = View.GONE
                binding!!.passwordLayout.visibility = View.GONE
            } else {
                binding!!.expirationLayout.visibility = View.VISIBLE
                binding!!.passwordLayout.visibility = View.VISIBLE
                expirationDate = viewState.expirationDate
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                // A null expiration counts as 0, so null or any past time shows the off text with
                // the switch unchecked.
                if ((expirationDate ?: 0) > System.currentTimeMillis()) {
                    // Today is read before the calendar is moved to the expiry; both day-of-year
                    // and year are compared in UTC.
                    val today = calendar[Calendar.DAY_OF_YEAR]
                    val thisYear = calendar[Calendar.YEAR]
                    calendar.time = Date(expirationDate!!)
                    val dayOfExpiration = calendar[Calendar.DAY_OF_YEAR]
                    // An expiry later today reads as today; one on a later day is formatted in
                    // UTC, matching the 23:59 UTC value set by onExpirationDateSet.
                    if (today == dayOfExpiration && thisYear == calendar[Calendar.YEAR]) {
                        binding!!.expirationSubtitle.text = getString(R.string.link_permissions_expiration_today)
                    } else {
                        val format = SimpleDateFormat("dd MMMM yyyy")
                        format.timeZone = TimeZone.getTimeZone("UTC")
                        binding!!.expirationSubtitle.text = format.format(expirationDate)
                    }
                    binding!!.expirationSwitch.isChecked = true
                } else {
                    binding!!.expirationSubtitle.text = getString(R.string.link_permissions_expiration_off)
                    binding!!.expirationSwitch.isChecked = false
                }

                if (viewState.hasPassword) {
                    binding!!.passwordSubtitle.text = getString(R.string.link_permissions_password_enabled)
                    binding!!.passwordSwitch.isChecked = true
                } else {
                    binding!!.passwordSubtitle.text = getString(R.string.link_permissions_password_disabled)
                    binding!!.passwordSwitch.isChecked = false
                }
            }

            binding!!.removeShareButton.visibility = if (isEditMode()) View.VISIBLE else View.GONE
            // Members are shown only in edit mode and only when the state has collaboration.
            binding!!.secureLinkMembersSection.visibility = if (isEditMode() && viewState.hasCollaboration) View.VISIBLE else View.GONE

            // Content and progress indicator are mutually exclusive, driven by isLoading.
            binding!!.secureLinkContent.visibility = if (!viewState.isLoading) View.VISIBLE else View.GONE
            binding!!.secureLinkProgress.visibility = if (viewState.isLoading) View.VISIBLE else View.GONE
        } finally {
            rendering = false
        }
    }

    fun renderEvent(event: SecureLinkViewModel.ViewEvent) {
        when (event) {
            is SecureLinkViewModel.ViewEvent.ShareLink -> {
                SecureLinkSharer().shareLink(activity, event.link)
            }
            is SecureLinkViewModel.ViewEvent.GenericError -> {
                // The message is passed as a function reference, so the logger can build it lazily
                // alongside the throwable.
                Logger.errorWithCause(getErrorTitle(), ::getGenericErrorMessage, event.throwable)
                // Both the error and the success event go through logEvent, which hands the key to
                // ErrorNotifier.showErrorKey.
                logEvent("secure_link_save_generic_error")
            }
            is SecureLinkViewModel.ViewEvent.Nothing -> {
                logEvent("secure_link_save_success")
            }
            is SecureLinkViewModel.ViewEvent.Closed -> {
                // Finishes the host activity only if the fragment is still attached.
                activity?.let { activity ->
                    activity.finish()
                }
            }
        }
    }

    companion object {
        /**
         * Key read by isEditMode; it controls the menu items, the remove button and the members
         * section.
         */
        const val ARGUMENT_EDIT_MODE = "ARGUMENT_EDIT_MODE"

        private val ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1)
    }
}

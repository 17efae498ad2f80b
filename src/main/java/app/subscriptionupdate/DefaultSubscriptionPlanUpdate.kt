/*
 * Changes a subscription plan through SubscriptionHandler.saveSubscription, running the call on an
 * IO thread and handling its result on the Android main thread. updatePlan tracks a start event
 * and shows a wait dialog while the call runs, then hides the dialog before either outcome is
 * handled. On success it tracks completion and may start a login prompt. Then it either shows a
 * success dialog whose button closes the screen, or shows a short message, closes the screen and
 * opens account settings. On failure it logs, tracks a failure event and shows an error message.
 * progressDialogId is the only mutable state, and it is shared by the show and hide helpers.
 */
package app.subscriptionupdate

import android.os.Bundle
import analytics.Analytics2 as Analytics
import analytics.AnalyticsManager
import app.account.SubscriptionHandler
import app.account.SubscriptionHandler.SubscriptionDetails
import app.dialog.PlatformLocator
import app.display.ScreenNavigator
import app.display.SubscriptionScreen
import app.localization.MessageResolver
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import com.gallavio.analytics.constants.Event
import com.gallavio.client.configuration.Configuration
import com.gallavio.client.controller.ChooseSubscriptionScreenController
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.LoginListener
import com.gallavio.subscription.model.Plan
import com.gallavio.util.AppLogger
import com.gallavio.util.DateUtil
import com.gallavio.util.StringUtil
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Calendar

/**
 * Collaborators default to members of the Controller singleton and to AnalyticsManager.monitor;
 * async picks which success path handleUpdateSuccess takes, and ConfirmingSubscriptionPlanUpdate
 * passes false.
 */
internal open class DefaultSubscriptionPlanUpdate(
    protected val screen: SubscriptionScreen,
    private val subscriptionHandler: SubscriptionHandler,
    private val async: Boolean = true,
    private val controller: Controller = Controller.getInstance(),
    protected val displayManager: ScreenNavigator = Controller.getInstance().connectionProvider,
    private val localization: MessageResolver = Controller.getInstance().storage,
    private val configuration: Configuration = Controller.getInstance().configuration,
    private val analytics: Analytics = AnalyticsManager.monitor
) : PlanUpdate, LoginListener {

    /**
     * Id of the wait dialog on screen, or -1 when none is shown; resetting it to -1 on hide makes
     * a second hide a no-op.
     */
    private var progressDialogId: Int = -1

    private fun hideProgressDialog() {
        if (progressDialogId != -1) {
            displayManager.dismissDialog(progressDialogId)
            progressDialogId = -1
        }
    }

    private fun showProgressDialog() {
        val dialogMessage = localization.getString("message_please_wait")
        progressDialogId = displayManager.showInfoDialog(screen, dialogMessage)
    }

    private fun reportUpdateFailure(plan: Plan, error: Throwable) {
        AppLogger.errorWithCause(TAG, ::updateFailedMessage, error)
        analytics.trackEventWithExtras(Event.SUBSCRIPTION_UPDATE_FAILED, plan.toAnalyticsParams())
        PlatformLocator.getDialogs().showMessage(
            screen.uiScreen,
            ChooseSubscriptionScreenController.getErrorMessage(error, localization)
        )
    }

    private fun closeScreen() {
        screen.close()
    }

    private fun openAccountSettings() {
        displayManager.openScreen(
            Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID,
            Bundle().apply {
                putInt("TABID", 1)
            }
        )
    }

    private fun handleUpdateSuccess(
        response: SubscriptionDetails,
        plan: Plan,
        availablePlans: List<Plan>
    ) {
        AppLogger.debugWith(TAG, ::updateSucceededMessage)
        analytics.trackEventWithExtras(Event.SUBSCRIPTION_UPDATE_COMPLETED, plan.toAnalyticsParams())

        // The prompt gets this object as its LoginListener, so a successful login ends in
        // onLoginSuccessful closing the screen.
        if (configuration.isCredCheckPending) {
            PlatformLocator.createPromptSimple(screen, controller, this, PlatformLocator.getDialogs()).startLogin()
        }

        if (async) {
            PlatformLocator.getDialogs().showOneButtonDialog(
                screen,
                null,
                buildSuccessMessage(response, availablePlans),
                localization.getString("dialog_ok"),
                ::closeScreen
            )
        } else {
            // Compose the success message and display it on the screen
            displayManager.showMessage(
                localization.getString("choosesubscription_msgUpdateSucceeded_sync")
                    .replace("\${PLAN_NAME}", plan.displayname)
            )
            closeScreen()
            openAccountSettings()
        }
    }

    /**
     * A non-blank migrateToPlan wins; otherwise both plan and nextRenewal must be non-blank. A
     * null response, or one matching neither case, gets the generic success text.
     */
    fun buildSuccessMessage(response: SubscriptionDetails?, availablePlans: List<Plan>): String {
        var message = localization.getString("choosesubscription_msgUpdateSucceeded")
        if (response != null) {
            if (StringUtil.isNotBlank(response.migrateToPlan)) {
                // Falls back to the raw plan name when no available plan matches. The loop does
                // not stop at a match, so with duplicate names the last one wins. For example,
                // migrateToPlan "gold" and an available plan named "gold" shown as "Gold Plan"
                // yields "Gold Plan" in place of ${MIGRATETOPLAN}.
                var planHumanReadableName = response.migrateToPlan!!

                // Search the plan human readable name
                for (p in availablePlans) {
                    if (p.name == response.migrateToPlan) {
                        planHumanReadableName = p.displayname
                    }
                }
                message = localization
                    .getString("choosesubscription_msgUpdateSucceeded_migratetoplan")
                    .replace("\${MIGRATETOPLAN}", planHumanReadableName)
            } else if (StringUtil.isNotBlank(response.plan) && StringUtil.isNotBlank(response.nextRenewal)) {
                var planHumanReadableName = response.plan!!
                // Search the plan human readable name
                for (p in availablePlans) {
                    if (p.name == response.plan) {
                        planHumanReadableName = p.displayname
                    }
                }
                message = localization
                    .getString("choosesubscription_msgUpdateSucceeded_plan")
                    .replace("\${PLAN}", planHumanReadableName)
                // If parsing or formatting throws, the error is logged and the message keeps the
                // plan name but leaves ${EXPIRATION_DATE} unreplaced.
                try {
                    val calendar: Calendar = DateUtil.parseDate(response.nextRenewal!!)
                    val formattedDate = localization.formatNumber(calendar.time.time)
                    message = message.replace("\${EXPIRATION_DATE}", formattedDate)
                } catch (e: Exception) {
                    AppLogger.errorWithCause(TAG, { renewalLogMessage(response) }, e)
                    // just discard the error
                }
            }
        }
        return message
    }

    /**
     * doOnSubscribe runs on the caller's thread when subscribe is called. doOnSuccess and
     * doOnError run on the main thread just before the matching subscriber callback, so the dialog
     * is gone before a success or error dialog appears.
     */
    override fun updatePlan(plan: Plan, availablePlans: List<Plan>) {
        analytics.trackEventWithExtras(Event.SUBSCRIPTION_UPDATE_STARTED, plan.toAnalyticsParams())

        Single.fromCallable { callSubscriptionUpdate(plan) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgressDialog() }
            .doOnSuccess { hideProgressDialog() }
            .doOnError { hideProgressDialog() }
            .subscribe(
                { handleUpdateSuccess(it, plan, availablePlans) },
                { reportUpdateFailure(plan, it) }
            )
    }

    /**
     * Blocking call; updatePlan keeps it off the main thread via Schedulers.io().
     */
    private fun callSubscriptionUpdate(plan: Plan): SubscriptionDetails {
        return subscriptionHandler.saveSubscription(plan)
    }

    /**
     * Reached only through the login prompt started in handleUpdateSuccess when a credential check
     * is pending.
     */
    override fun onLoginSuccessful() {
        screen.close()
    }

    companion object {
        private const val TAG = "DefaultSubscriptionPlanUpdate"

        private fun renewalLogMessage(it: SubscriptionDetails) = "Error trying to parse " +
            "and write next renewal in message. Next renewal value: ${it.nextRenewal}"

        private fun updateSucceededMessage() = "Subscription update succeeded"

        private fun updateFailedMessage() = "Subscription update failed"
    }
}

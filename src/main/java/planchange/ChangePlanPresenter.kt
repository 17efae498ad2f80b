/*
 * Drives a subscription plan change through an external payment page. updatePlan stores the chosen
 * plan, tracks the start event, fetches the payment url on the io scheduler and opens the web view
 * screen with it. When that screen returns RESULT_OK, onActivityResult pulls the transaction id
 * from the returned url and checks the change status. The outcome is a success dialog, or a
 * message followed by a failure event. selectedPlan must be set by updatePlan before any result
 * arrives, and requestId links each wait dialog to its later dismissal.
 */
package planchange

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.dialog.DialogHelper
import app.display.ScreenNavigator
import app.display.BaseScreen
import app.localization.MessageResolver
import app.subscriptionupdate.PlanUpdate
import com.gallavio.analytics.constants.Event
import com.gallavio.client.controller.Controller
import com.gallavio.subscription.model.Plan
import com.gallavio.util.Logger
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import analytics.Analytics2
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

open class ChangePlanPresenter(
    private val fromScreen: BaseScreen,
    private val paymentUrlProvider: PaymentUrlProvider,
    private val changePlanStatusCheck: ChangePlanStatusCheck,
    private val displayManager: ScreenNavigator,
    private val dialogManager: DialogHelper,
    private val localization: MessageResolver,
    private val analytics: Analytics2
) : PlanUpdate {
    /**
     * Holds the id returned by showInfoDialog. While it is -1, no dialog has been shown and
     * hideProgressNow does nothing.
     */
    private var requestId = -1
    /**
     * Stays null until updatePlan runs. While it is null, onActivityResult ignores every result.
     */
    private var selectedPlan: Plan? = null

    companion object {
        private const val ACTIVITY_RESULT_CODE_URL = "RESULT_URL"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a RESULT_OK return from the web view screen is handled. Any other result, or a
        // missing intent or url, is dropped with no message and no analytics.
        if (requestCode == Controller.ScreenID.WEB_VIEW_SCREEN_ID.ordinal
            && resultCode == Activity.RESULT_OK
        ) {
            val plan = selectedPlan
            if (plan != null && data != null) {
                val url = data.getStringExtra(ACTIVITY_RESULT_CODE_URL)
                if (url != null) {
                    // The query parameter name comes from getTransactionIdKey, the same key
                    // openWebView passes as PARAM_CALLBACK.
                    val transID = Uri.parse(url)
                        .getQueryParameter(paymentUrlProvider.getTransactionIdKey())
                    if (transID != null) {
                        // The wait dialog appears on subscribe and is dismissed in doOnSuccess or
                        // doOnError, which run before the subscribe handlers.
                        changePlanStatusCheck.checkStatus(plan, transID)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe { showWaitDialog() }
                            .doOnSuccess { hideProgressNow() }
                            .doOnError { hideProgressNow() }
                            .subscribe(
                                { handleStatus(plan, it) },
                                { reportStatusFailure(plan, it) }
                            )
                    } else {
                        // A url without a transaction id is only tracked as a failed update. No
                        // message is shown to the user.
                        reportUpdateFailed(plan)
                    }
                }
            }
        }
    }

    override fun updatePlan(plan: Plan, availablePlans: List<Plan>) {
        // The plan is stored before the request so onActivityResult can use it after the web view
        // returns.
        selectedPlan = plan
        analytics.track(Event.SUBSCRIPTION_UPDATE_STARTED, plan.toAnalyticsParams())

        paymentUrlProvider.fetchPaymentUrl(plan)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showWaitDialog() }
            .doOnSuccess { hideProgressNow() }
            .doOnError { hideProgressNow() }
            .subscribe(
                { openWebView(it) },
                { reportPaymentUrlFailure(plan, it) }
            )
    }

    private fun handleStatus(plan: Plan, status: ChangePlanStatus) {
        // ChangePlanStatus is sealed with two subclasses, so this when covers every outcome.
        when (status) {
            is ChangePlanStatus.Success -> showSuccess(plan)
            is ChangePlanStatus.Error -> showError(plan, status.errorCode)
        }
    }

    private fun openWebView(url: String) {
        // The url and the transaction-id key are passed under fixed parameter names.
        // onActivityResult expects the result under WEB_VIEW_SCREEN_ID's ordinal.
        val parameters = mapOf(
            "PARAM_URL" to url,
            "PARAM_CALLBACK" to paymentUrlProvider.getTransactionIdKey()
        )
        displayManager.startActivityScreen(
            Controller.ScreenID.WEB_VIEW_SCREEN_ID,
            fromScreen.uiScreen,
            parameters
        )
    }

    private fun showWaitDialog() {
        requestId = displayManager.showInfoDialog(
            fromScreen, localization.getString("message_please_wait")
        )
    }

    private fun hideProgressNow() {
        // The dialog is dismissed only when a dialog id was recorded.
        if (requestId != -1) {
            displayManager.dismissProgressDialog(fromScreen, requestId)
        }
    }

    private fun reportPaymentUrlFailure(plan: Plan, t: Throwable) {
        Logger.errorWithCause(
            "AOCSubscriptionPlanUpdate",
            { "Failed to retrieve payment url" },
            t
        )

        // An IOException selects the network-error message key, and any other throwable selects
        // the generic one.
        val errorKey = when (t) {
            is IOException -> "subscription_plan_update_payment_url_retrieval_failed__network_error"
            else -> "subscription_plan_update_payment_url_retrieval_failed__generic_error"
        }

        displayManager.showMessage(localization.getString(errorKey))
        reportUpdateFailed(plan)
    }

    /**
     * Every failure path ends here. It only tracks the analytics event and shows nothing.
     */
    private fun reportUpdateFailed(plan: Plan) {
        analytics.track(Event.SUBSCRIPTION_UPDATE_FAILED, plan.toAnalyticsParams())
    }

    private fun reportStatusFailure(plan: Plan, t: Throwable) {
        Logger.errorWithCause(
            "AOCSubscriptionPlanUpdate",
            { "Failed to retrieve change plan status" },
            t
        )

        // Uses the same split as reportPaymentUrlFailure, but with status-retrieval message keys.
        val errorKey = when (t) {
            is IOException -> "subscription_plan_update_status_retrieval_failed__network_error"
            else -> "subscription_plan_update_status_retrieval_failed__generic_error"
        }

        displayManager.showMessage(localization.getString(errorKey))
        reportUpdateFailed(plan)
    }

    private fun showError(plan: Plan, errorCode: String?) {
        // errorCode may be null, as it is when the response carried neither data nor error.
        displayManager.showMessage(localization.getErrorMessage(errorCode, "subscription_plan_update"))
        reportUpdateFailed(plan)
    }

    private fun showSuccess(plan: Plan) {
        analytics.track(Event.SUBSCRIPTION_UPDATE_COMPLETED, plan.toAnalyticsParams())

        val spec = DialogHelper.DialogSpec()
        // cancelable = false leaves OK as the dialog's only option, and OK runs closeScreen.
        spec.run {
            cancelable = false
            title = localization.getString("subscription_plan_update_succeeded_popup_title")
            message = localization.getString("subscription_plan_update_succeeded_popup_message")
            positiveText = localization.getString("subscription_plan_update_succeeded_popup_option_ok")
            positiveAction = Runnable { closeScreen() }
        }
        dialogManager.showDialog(fromScreen, spec)
    }

    private fun closeScreen() {
        // Shows fromScreen, the screen that started the plan change.
        displayManager.showScreen(fromScreen)
    }
}

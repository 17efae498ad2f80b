/*
 * Confirms an email address from a token and reports the outcome on screen. confirmEmail2 first
 * runs the flag check in isNetworkAvailable, which can stop the flow before any request is made.
 * It then shows a progress dialog on the main thread and runs the repository confirmation on the
 * io scheduler. Success offers an alert whose button goes to account settings. Failure goes
 * straight to account settings with a generic message. The progressDialog field links the show and
 * hide steps.
 */
package app.emailvalidation

import android.app.Activity
import app.display.ScreenNavigator
import app.dialog.DialogHelper
import app.dialog.FeatureFlags
import app.email2.EmailRepository
import app.localization.MessageResolver
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import com.gallavio.client.controller.Controller
import com.gallavio.profile.model.Email
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

class EmailValidationPresenter(
    private val activity: Activity,
    private val userEmailRepository: EmailRepository,
    private val displayManager: ScreenNavigator,
    private val localization: MessageResolver,
    private val dialogManager: DialogHelper,
    private val networkStatus: FeatureFlags,
) {
    /**
     * Set by showProgressDialog and dismissed by hideProgress; it stays null until a confirmation
     * passes the check, so hiding before then does nothing.
     */
    private var progressDialog: DialogHelper.DialogHandle? = null

    /**
     * A false result makes the filter in confirmEmail2 drop the token, so no dialog is shown and
     * no request runs; the user only sees the no-network message.
     */
    private fun isNetworkAvailable(): Boolean {
        return if (networkStatus.isCloudEnabled()) {
            true
        } else {
            dialogManager.showMessage(
                activity,
                localization.getString("email_validation_confirm_no_network_message")
            )
            false
        }
    }

    /**
     * Every failure of the confirm chain lands here, whatever the throwable, so the user always
     * ends on account settings with the same generic text.
     */
    private fun onConfirmError(throwable: Throwable) {
        navigateToAccountSettings()
        displayManager.showMessage(localization.getString("email_validation_confirm_generic_error_message"))
    }

    private fun onEmailConfirmed(email: Email) {
        displayManager.showAlertDialog(
            activity,
            localization.getString("email_validation_confirm_snackbar_text"),
            localization.getString("email_validation_confirm_snackbar_button"),
            Runnable { navigateToAccountSettings() },
            null
        )
    }

    private fun hideProgress() = progressDialog?.dismiss()

    private fun navigateToAccountSettings() {
        displayManager.goToScreen(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID)
    }

    private fun showProgressDialog() {
        progressDialog = dialogManager.createProgressDialog(activity, null, localization.getString("common_please_wait"))
    }

    /**
     * The flag check and its message run on the calling thread, because the filter comes before
     * the first observeOn. The progress dialog and the result handlers run on the main thread, and
     * the request runs on io. doFinally hides progress after success, after an error, and also
     * when the filter leaves the stream empty.
     */
    fun confirmEmail2(token: String) {
        Observable
            .just(token)
            .filter { isNetworkAvailable() }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { showProgressDialog() }
            .observeOn(Schedulers.io())
            .flatMapSingle { token -> userEmailRepository.confirmEmail(token) }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { hideProgress() }
            .subscribe({ onEmailConfirmed(it) }, { onConfirmError(it) })
    }
}

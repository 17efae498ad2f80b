/*
 * Stores signup credentials in the shared controller configuration, then runs a terms-acceptance
 * task whose terms step calls the repository synchronously. submit fixes the order.
 * saveCredentials first flags whether the login account changed and updates the sync URL and auth
 * credentials. Only then does runAcceptTask build the prompt controller, install the terms step
 * and start it. The completion callback is wrapped in the lambda given to the controller and runs
 * when the controller invokes it.
 */
package com.gallavio.signup

import app.display.BaseScreen
import app.dialog.PlatformLocator
import com.gallavio.client.controller.AcceptTermsAndConditionsTaskI
import com.gallavio.client.controller.AuthenticationController
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.TermsResultMapper
import io.reactivex.rxjava3.schedulers.Schedulers
import terms.TermsRepository

internal class TermsAcceptanceFlow(
    private val screen: BaseScreen,
    private val termsAndConditionsRepository: TermsRepository
) {

    private fun createAcceptTask(
        completionCallback: () -> Unit
    ): AuthenticationController {
        return PlatformLocator.createPromptSimple(
            screen,
            Controller.getInstance(),
            { invokeCallback(completionCallback) },
            PlatformLocator.getDialogs()
        )
    }

    private fun invokeCallback(callback: () -> Unit) = callback()

    private fun runAcceptTask(completionCallback: () -> Unit) {
        val task = createAcceptTask(completionCallback)
        // The terms step is installed before startLogin; acceptTermsAndConditions runs on whatever
        // thread the task calls it from and blocks that thread.
        task.setTermsTask { acceptTermsAndConditions() }
        task.startLogin()
    }

    private fun acceptTermsAndConditions(): AcceptTermsAndConditionsTaskI.Result {
        var error: Throwable? = null
        try {
            // blockingAwait waits on the calling thread while the work runs on io, and rethrows
            // any error here; checked exceptions arrive wrapped, which is why the cause is
            // preferred below.
            termsAndConditionsRepository.acceptTermsAndConditions()
                .subscribeOn(Schedulers.io())
                .blockingAwait()
        } catch (t: Throwable) {
            // The cause of the caught throwable reaches the mapper, or the throwable itself when
            // it has no cause.
            error = t.cause ?: t
        }
        // error stays null when the accept call returns without throwing.
        return TermsResultMapper.fromError(error)
    }

    private fun saveCredentials(credentials: SignupCredentials) {
        val configuration = Controller.getInstance().configuration
        val authManager = configuration.buildSyncConfig()
        val currentSyncUrl = configuration.getCustomSyncUrl() ?: ""
        // Missing values become empty strings so the comparisons need no null checks; the token is
        // trimmed, so a whitespace-only token counts as empty.
        val currentToken = authManager?.credentials?.token?.trim() ?: ""
        if (currentToken.isNotEmpty()) {
            // The stored token field holds the username, as the write at the end of this method
            // shows. For example, stored user1 versus new user2 flags the account as changed, and
            // so does the same username with a different server URL. The flag is only ever set to
            // true here.
            if (currentToken != credentials.username || currentSyncUrl != credentials.serverUrl) {
                configuration.setLoginAccountChanged(true)
            }
        } else {
            // No stored credentials: compare against the profile's user id instead
            val userId = Controller.getInstance().profileHelper?.userId ?: ""
            if (userId.isNotEmpty() && userId != credentials.username) {
                configuration.setLoginAccountChanged(true)
            }
        }
        // These writes happen whether or not the account changed; the stored device info is
        // cleared and notifyChanged follows the setters.
        configuration.setSyncUrl(credentials.serverUrl)
        configuration.setServerDeviceInfo(null)
        configuration.notifyChanged()
        // Nothing is stored when buildSyncConfig returned null. Otherwise the credentials object
        // gets the username as token and the password as user, then is assigned back so the setter
        // runs.
        authManager?.let {
            val authCredentials = it.credentials
            authCredentials.token = credentials.username
            authCredentials.user = credentials.password
            it.credentials = authCredentials
        }
    }

    fun submit(credentials: SignupCredentials, completionCallback: () -> Unit) {
        saveCredentials(credentials)
        runAcceptTask(completionCallback)
    }
}

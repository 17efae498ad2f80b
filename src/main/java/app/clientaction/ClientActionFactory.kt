/*
 * Turns a back-end command string into the ClientAction that will handle it. The command is parsed
 * as a URI, and its path is compared in turn with the path of each ClientActionType. The first
 * match builds the matching action, pulls its collaborators from ServiceProvider or
 * AnalyticsManager, and hands on the whole command so the action can read its own query
 * parameters. A command whose path matches no type, or that is not a valid URI, gets an
 * UnsupportedActionClientAction.
 */
package app.clientaction

import android.app.Activity
import app.factory.ServiceProvider
import analytics.AnalyticsManager
import com.gallavio.clientactions.ClientActionType
import com.gallavio.ui.webview.BaseWebView
import java.net.URI

/**
 * The creator of ClientAction instances
 */
public class ClientActionFactory private constructor(private val activity: Activity) {

    companion object {
        /**
         * Exposed to Java callers as a static method; because the constructor is private, this is
         * the only way to get a factory.
         */
        @JvmStatic
        fun create(activity: Activity): ClientActionFactory {
            return ClientActionFactory(activity)
        }
    }

    /**
     * Creates a ClientAction for the specified command, creates an
     * UnsupportedActionClientAction if the command is not supported
     * @param command the command that one wants to execute
     * @return an instance of ClientAction supporting the specified command
     */
    fun createClientAction(command: String): ClientAction {
        return try {
            // Throws IllegalArgumentException for a malformed command, which is caught below; for
            // an opaque URI such as "x:y" the path is null.
            val path = URI.create(command).path

            // Services are looked up only inside the branch that needs them, so each call fetches
            // just the chosen action's collaborators.
            if (path == ClientActionType.FAMILY_INVITE.path) {
                val displayManager = ServiceProvider.getDisplayManager()
                FamilyInviteClientAction(command, displayManager)
            } else if (path == ClientActionType.GOTO_SCREEN.path) {
                val displayManager = ServiceProvider.getDisplayManager()
                val tvPanelHelper = ServiceProvider.getTvPanelHelper(activity)
                GotoScreenClientAction(command, displayManager, tvPanelHelper)
            } else if (path == ClientActionType.JOIN_LABEL.path) {
                val displayManager = ServiceProvider.getDisplayManager()
                JoinLabelClientAction(command, displayManager)
            } else if (path == ClientActionType.EMAIL_VALIDATION.path) {
                val emailValidation = ServiceProvider.getUserEmailValidationConfirm(activity)
                EmailValidationClientAction(command, emailValidation)
            } else if (path == ClientActionType.PROMOTION.path) {
                val analytics = AnalyticsManager.monitor
                PromotionClientAction(command, analytics)
            } else if (path == ClientActionType.OPEN_WEB_VIEW.path) {
                OpenWebViewClientAction(command, activity,
                        ServiceProvider.getNavigationManager(), BaseWebView.intentBuilder)
            } else if (path == ClientActionType.PUZZLE_CHALLENGE.path) {
                val displayManager = ServiceProvider.getDisplayManager()
                PuzzleChallengeClientAction(command, displayManager)
            } else if (path == ClientActionType.ANALYTICS.path) {
                val analytics = AnalyticsManager.monitor
                AnalyticsClientAction(command, analytics)
            } else {
                // Fallback for a well-formed URI whose path matches none of the types above.
                val dialogHelper = ServiceProvider.getDialogManager()
                UnsupportedActionClientAction(command, dialogHelper,
                        ServiceProvider.getLocalization(), activity)
            }
        } catch (ignore: IllegalArgumentException) {
            val dialogHelper = ServiceProvider.getDialogManager()
            UnsupportedActionClientAction(command, dialogHelper,
                    ServiceProvider.getLocalization(), activity)
        }
    }
}

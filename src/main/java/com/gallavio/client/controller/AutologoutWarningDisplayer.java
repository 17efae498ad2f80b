/*
 * Shows the notices for a forced logout: an error bar when the credentials are rejected, and a
 * one-button dialog when the user has been deleted or disabled. Each static method writes a trace
 * line and resolves its text through the controller's storage used as a MessageResolver. The text
 * then goes to the connection provider or to the platform dialogs for the given screen. Each
 * dialog's confirm callback clears a configuration flag.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.util.Logger;

import app.display.BaseScreen;
import app.dialog.PlatformLocator;
import app.localization.MessageResolver;

public class AutologoutWarningDisplayer {

    public static void showInvalidCredentialsWarning(Controller controller, BaseScreen screen) {

        // The trace message is passed as a supplier, not as a built string.
        Logger.traceWith(TAG, () -> invalidCredentialsLogMessage());

        MessageResolver resolver = controller.getStorage();
        String warning = resolver.getString("warning_bar_invalid_credentials");
        CroutonContent content = new CroutonContent(warning, CroutonContent.CroutonCategory.ERROR_NOTIFICATION);
        // The bar is attached to the screen's UI screen, not to the BaseScreen itself.
        controller.getConnectionProvider().showCrouton(content, screen.getUiScreen());

    }

    private final static String TAG = "AutologoutWarningDisplayer";

    public static void showUserDeletedDialog(Controller controller, BaseScreen screen) {

        Logger.traceWith(TAG, () -> userDeletedLogMessage());

        Configuration configuration = controller.getConfiguration();
        MessageResolver resolver = controller.getStorage();

        // The dialog has no title (null) and one OK button. Confirming clears the
        // full-sync-required flag on the configuration, which was fetched before the dialog
        // opened.
        PlatformLocator.getDialogs().showConfirmDialog(screen, null, resolver.getString("message_user_deleted"),
                resolver.getString("dialog_ok"), () -> {
                    configuration.setFullSyncRequired(false);
                }
        );
    }

    public static void showUserDisabledDialog(Controller controller, BaseScreen screen) {

        Logger.traceWith(TAG, () -> userDisabledLogMessage());

        Configuration configuration = controller.getConfiguration();
        MessageResolver resolver = controller.getStorage();

        // Built the same way as the deleted-user dialog, but with a continue button. Confirming
        // clears the subscription-expired flag instead.
        PlatformLocator.getDialogs().showConfirmDialog(screen, null, resolver.getString("message_user_disabled"),
                resolver.getString("dialog_continue"), () -> {
                    configuration.setSubscriptionExpired(false);
                }
        );
    }

    private static String userDisabledLogMessage() {
        return "Show dialog force logout because user disabled";
    }

    private static String userDeletedLogMessage() {
        return "Show dialog force logout because user deleted";
    }

    private static String invalidCredentialsLogMessage() {
        return "Show warning force logout because credentials incorrect";
    }
}

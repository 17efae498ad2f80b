/*
 * Logs the user out, asking for confirmation first when contacts sync is enabled, the user is
 * logged in and a device account exists. If skip is customized on and the configuration has a
 * native address book, the prompt is left out as well. Confirming runs the superclass logout, and
 * cancelling does nothing. Further helpers show the invalid-credentials warning and the
 * user-deleted and user-disabled dialogs.
 */
package com.gallavio.android.controller;

import android.accounts.Account;

import app.contacts.sync.ContactsSyncManager;
import app.dialog.DialogHelper;
import app.dialog.FeatureFlags;
import app.dialog.PlatformLocator;
import app.display.LoginScreenContract;

import com.gallavio.android.AccountManagerHelper;
import com.gallavio.android.AndroidConfiguration;
import com.gallavio.client.controller.AutologoutWarningDisplayer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LoginScreenController;

/**
 * Android specific logout controller: asks for confirmation before logging out
 * while contacts sync is enabled.
 */
public class AndroidLogoutController extends LoginScreenController {

    public AndroidLogoutController(Controller controller, LoginScreenContract screen, FeatureFlags customization, DialogHelper dialogHelper) {
        super(controller, screen, customization, dialogHelper);
    }

    @Override
    public void logout() {
        Account account = AccountManagerHelper.getAccount(screen.getUiScreen());
        // Any one of these conditions is enough to log out at once without a prompt.
        if(!ContactsSyncManager.getInstance().getSettings().isEnabled() || !isLoggedIn() || account == null) {
            super.logout();
        } else {
            String continueLabel = getResources().getString("dialog_continue");
            String cancelLabel = getResources().getString("dialog_cancel");
            // The cast assumes the configuration is an AndroidConfiguration; any other type throws
            // ClassCastException.
            if(customization.isSkipEnabled() && ((AndroidConfiguration)configuration).hasNativeAddressbook()) {
                super.logout();
            } else {
                String message = getResources().getString("alert_credentials_changed_contacts_reset");
                PlatformLocator.getDialogs().showTwoButtonDialog(
                    screen, "", message, continueLabel, AndroidLogoutController.this::callSuperLogout, cancelLabel, AndroidLogoutController::doNothing);
            }
        }
    }

    /**
     * Calls the superclass logout directly, so the dialog's continue action does not re-enter this
     * override and show the prompt again.
     */
    private void callSuperLogout() {
        super.logout();
    }

    private static void doNothing() { }

    public void resetContacts() {
        // Shows the invalid-credentials warning first, then asks the playback listener to log out
        // with a credentials reset.
        AutologoutWarningDisplayer.showInvalidCredentialsWarning(controller, screen);
        controller.getPlaybackListener().logoutWithCredentialsReset();
    }

    public void showOwnerDialog() {
        AutologoutWarningDisplayer.showUserDeletedDialog(controller, screen);
    }

    public void showMemberDialog() {
        AutologoutWarningDisplayer.showUserDisabledDialog(controller, screen);
    }
}

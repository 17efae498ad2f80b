/*
 * Finishes a successful login on Android before handing control to the shared authentication
 * logic. handleLoginSuccess makes sure a device account exists and resets per-user state when the
 * configuration reports a changed login account. It then broadcasts the account change, updates
 * the first-sync flag, schedules a contacts sync, watches for invitations and starts the app
 * bootstrap, calling the superclass handler last. The screen passed in must wrap an Activity,
 * which is used for account manager calls, while the separate Context serves broadcasts and
 * background work.
 */
package com.gallavio.android.controller;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.contacts.sync.ContactsSyncManager;
import app.display.BaseScreen;
import app.dialog.DialogHelper;
import app.factory.ServiceProvider;

import com.gallavio.android.AccountManagerHelper;
import com.gallavio.android.work.zalleria.ZalleRiaNotificationWorker;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LoginListener;
import com.gallavio.client.controller.OperationCallback;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;

/**
 * This class handles the completion of login on Android.
 */
public class AndroidAuthenticationController extends AuthenticationController {

    /**
     * UI object of the screen; account lookups and account creation go through it.
     */
    private Activity activity;
    private Context context;
    
    public AndroidAuthenticationController(BaseScreen screen, Controller controller, LoginListener loginListener, Context context, DialogHelper dialogHelper) {
        this(screen, controller, loginListener, context, null, dialogHelper);
    }

    /**
     * Throws IllegalArgumentException when the screen's UI object is not an Activity; the
     * superclass constructor has already run by then.
     */
    public AndroidAuthenticationController(BaseScreen screen, Controller controller, LoginListener loginListener, Context context, OperationCallback operationCallback, DialogHelper dialogHelper) {
        super(screen, controller, loginListener, operationCallback, dialogHelper);
        Object uiScreen = screen.getUiScreen();
        if (uiScreen instanceof Activity) {
            this.activity = (Activity) uiScreen;
        } else {
            throw new IllegalArgumentException("Screen must be an Activity");
        }
        this.context = context;
    }

    @Override
    public void handleLoginSuccess(String username) {
        if(Logger.isLoggable(Logger.TRACE)) {
            Logger.traceWith("AndroidAuthenticationController", AndroidAuthenticationController::postLoginTasksMessage);
        }

        // Runs before the account-change check, so a device account exists for the user whatever
        // that branch does.
        ensureAccount(username);

        if (configuration.isLoginAccountChanged()) {
            if(Logger.isLoggable(Logger.INFO)) {
                Logger.info("AndroidAuthenticationController", AndroidAuthenticationController::getAccountChangedMessage);
            }

            // The finally block clears the changed flag and starts the subscription flow even when
            // a reset step throws, so the next login does not see the flag still set.
            try {
                // User data need to be reset
                clearAccountState();

                cancelLoginTask();

                // Clear discard features
                clearDiscardedFeatures();
            } finally {
                // Make sure the next time the flag is correctly initialized
                configuration.setLoginAccountChanged(false);
                configuration.notifyChanged();
                runSubscriptionFlow();
            }
        }
        
        // This broadcast goes out on every successful login, not only when the account changed.
        Intent accountChangeIntent = new Intent();
        accountChangeIntent.setAction("com.gallavio.android.ACCOUNT_CHANGE_LISTENER");
        context.sendBroadcast(accountChangeIntent);

        FirstSyncStateUpdater firstSyncStateUpdater = new FirstSyncStateUpdater(context, customization);
        firstSyncStateUpdater.updateFirstSyncFlag();
        ContactsSyncManager.getInstance().getWorker().scheduleSync(false);
        observeInvitations();
        // The bootstrap runs asynchronously; its errors are only logged and do not stop the login
        // flow.
        ServiceProvider.createAppBootstrap(context).init().subscribe(RxUtils.emptyAction, RxUtils.logError);
        // Superclass handling runs last, after all the Android-specific post-login work has been
        // started.
        logAndCallSuper(username);
    }

    private void logAndCallSuper(String username) {
        if(Logger.isLoggable(Logger.TRACE)) {
            Logger.traceWith("AndroidAuthenticationController", AndroidAuthenticationController::getAuthCompleteMessage);

        }

        super.handleLoginSuccess(username);
    }

    /**
     * Adds an account only when none exists; its name comes from the account_name resource with
     * ${USERNAME} replaced, e.g. the template "Backup ${USERNAME}" with user user42 gives "Backup
     * user42".
     */
    private void ensureAccount(String username) {
        final Account account = AccountManagerHelper.getAccount(activity);
        if(account == null) {
            // Add an account for the logged-in user
            String accountType = resources.getString("account_name");
            String validAccountType = accountType.replace("${USERNAME}",  username);
            AccountManagerHelper.addAccount(activity, validAccountType, activity);
        }
    }

    private static String postLoginTasksMessage() {
        return "performPostLoginTasks";
    }

    private static String getAuthCompleteMessage() {
        return "About to complete authentication";
    }

    private static String getAccountChangedMessage() {
        return "Account changed -> reset user data, config and external account manager";
    }

    /**
     * Each value emitted by the login observable schedules the invitation notification; errors are
     * logged.
     */
    private void observeInvitations() {
        ZalleRiaNotificationWorker.observeUserLoggedIn(context)
                .subscribe(this::showInvitations, RxUtils.logError);
    }

    /**
     * The emitted flag is ignored, so scheduling happens on every emission.
     */
    private void showInvitations(Boolean scheduled) throws Throwable {
        ZalleRiaNotificationWorker.scheduleNotification(this.context);
    }
}

/*
 * Exposes the app's account authenticator to Android's AccountManager through a bound service.
 * onBind hands out the binder of one lazily created inner AbstractAccountAuthenticator. Its
 * constructor stores the service as the context kept in the outer class, and addAccount later
 * reads that context to find the package whose launch activity it returns. Account removal is
 * allowed or refused by a flag read from AccountManagerHelper, and the remaining callbacks only
 * log a trace and return null.
 */
package com.gallavio.android.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gallavio.android.AccountManagerHelper;
import com.gallavio.util.Logger;

public class GallavioAccountsAuthenticator extends Service {

    /**
     * Implements the AccountManager callbacks; being an inner class, it reaches the service's
     * getPackageManager and its stored context.
     */
    private class AccountAuthenticator extends AbstractAccountAuthenticator {

        public AccountAuthenticator(Context context) {
            super(context);
            // Records the context in the outer service so addAccount can read its package name;
            // getAccountAuthenticator passes the service itself here.
            setAuthenticatorContext(GallavioAccountsAuthenticator.this, context);
        }

        @Override
        public Bundle addAccount(
                AccountAuthenticatorResponse response,
                String accountType,
                String authTokenType,
                String[] requiredFeatures,
                Bundle options) {
            Logger.debugWith(LOG_TAG, () -> addingAccountMessage(accountType));

            // Instead of creating an account, the reply carries KEY_INTENT, so AccountManager
            // starts the app's launch activity and leaves adding the account to it. If the package
            // has no launch activity, getLaunchIntentForPackage returns null and the bundle holds
            // a null intent.
            Bundle reply = new Bundle();
            Intent i = getPackageManager()
                    .getLaunchIntentForPackage(
                            getAuthenticatorContext(GallavioAccountsAuthenticator.this).getPackageName());
            reply.putParcelable(AccountManager.KEY_INTENT, i);
            return reply;
        }

        @Override
        public Bundle confirmCredentials(
                AccountAuthenticatorResponse response, Account account, Bundle options) {
            Logger.traceWith(LOG_TAG, AccountAuthenticator::confirmCredentialsName);

            // Returns null after logging; the response object is not used.
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            Logger.traceWith(LOG_TAG, AccountAuthenticator::editPropertiesName);

            return null;
        }

        @Override
        public Bundle getAccountRemovalAllowed(
                AccountAuthenticatorResponse response, Account account) {
            // The system removes the account only if KEY_BOOLEAN_RESULT is true, so removal
            // succeeds just while AccountManagerHelper reports a removal in progress and is
            // refused otherwise.
            boolean isRemoving = AccountManagerHelper.isRemoving();
            Bundle result = new Bundle();
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, isRemoving);
            return result;
        }

        @Override
        public Bundle getAuthToken(
                AccountAuthenticatorResponse response,
                Account account,
                String authTokenType,
                Bundle options) {
            Logger.traceWith(LOG_TAG, AccountAuthenticator::getAuthTokenName);

            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            Logger.traceWith(LOG_TAG, GallavioAccountsAuthenticator.AccountAuthenticator::getAuthTokenLabelName);

            return null;
        }

        @Override
        public Bundle hasFeatures(
                AccountAuthenticatorResponse response, Account account, String[] features) {
            Logger.traceWith(LOG_TAG, AccountAuthenticator::hasFeaturesName);

            return null;
        }

        @Override
        public Bundle updateCredentials(
                AccountAuthenticatorResponse response,
                Account account,
                String authTokenType,
                Bundle options) {
            Logger.traceWith(LOG_TAG, AccountAuthenticator::updateCredentialsName);

            return null;
        }

        /**
         * Tag shared by every log call in this authenticator.
         */
        private static final String LOG_TAG = "GallavioAccountsAuthenticator";

        private static String addingAccountMessage(String accountType) {
            return "Adding account of type: " + accountType;
        }

        /**
         * These helpers supply the trace text by method reference, each naming the callback that
         * was invoked.
         */
        private static String confirmCredentialsName() {
            return "confirmCredentials";
        }

        private static String editPropertiesName() {
            return "editProperties";
        }

        private static String getAuthTokenName() {
            return "getAuthToken";
        }

        private static String getAuthTokenLabelName() {
            return "getAuthTokenLabel";
        }

        private static String hasFeaturesName() {
            return "hasFeatures";
        }

        private static String updateCredentialsName() {
            return "updateCredentials";
        }
    }

    static Context getAuthenticatorContext(GallavioAccountsAuthenticator a) {
        return a.context;
    }

    static void setAuthenticatorContext(GallavioAccountsAuthenticator a, Context c) {
        a.context = c;
    }

    /**
     * Creates the authenticator on first use and keeps it, so every bind returns the binder of the
     * same instance.
     */
    @NonNull
    private AccountAuthenticator getAccountAuthenticator() {
        if (accountAuthenticator == null) {
            accountAuthenticator = new AccountAuthenticator(this);
        }

        return accountAuthenticator;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only an AccountManager authenticator bind gets a binder; any other action returns null
        // and the bind is refused.
        return AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())
                ? getAccountAuthenticator().getIBinder()
                : null;
    }

    /**
     * Null until the first authenticator bind, then reused.
     */
    @Nullable private AccountAuthenticator accountAuthenticator;

    /**
     * Set by the authenticator's constructor; null before it runs.
     */
    @Nullable private Context context;
}

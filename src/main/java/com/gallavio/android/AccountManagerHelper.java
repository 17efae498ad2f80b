/*
 * Replaces the app's account in the Android AccountManager and clears sync state when an account
 * is removed. addAccount first removes whatever account getAccount finds, then adds a new account
 * with a normalized name and registers it for address book visibility. Removal blocks on the
 * AccountManager future while a static, synchronized removing flag is raised, so other code can
 * query isRemoving. After a removal completes, each enabled sync source gets its status set, its
 * anchor reset and its config saved and closed. Lookups return the first account of the configured
 * type, or null.
 */
package com.gallavio.android;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.source.BaseSource;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.util.Enumeration;

import app.contactsync.ContactsSyncUtils;

/**
 * Handles android application account manager
 */
public class AccountManagerHelper {

    private static final String TAG_LOG = "AndroidAccountManager";

    /**
     * Raised only while removeAccount2 runs, and read through the synchronized isRemoving so other
     * threads see the current value.
     */
    private static boolean removing = false;

    /**
     * Removes any existing account and then adds a new one. The Account object is returned even
     * when addAccountExplicitly reports failure; in that case registration and the authenticator
     * result are skipped. activity may be null.
     */
    public static Account addAccount(Context context, String accountName, Activity activity) {
        removeExistingAccount(context);

        Logger.infoWith(TAG_LOG, AccountManagerHelper::addingAccountMessage);

        final String accountType = context.getString(R.string.account_type);
        // The stored name is the normalized form, for example "+0039123" is stored as "39123".
        accountName = normalizeAccountName(accountName);
        Account account = new Account(accountName, accountType);

        AccountManager accountManager = AccountManager.get(context);
        boolean success = accountManager.addAccountExplicitly(account, null, null);
        if (success) {
            registerAccount(account, context);

            // Only an AccountAuthenticatorActivity can pass the name and type back to the
            // AccountManager caller; other activities get nothing.
            if (activity != null && activity instanceof AccountAuthenticatorActivity) {
                Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME,account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                ((AccountAuthenticatorActivity)activity).setAccountAuthenticatorResult(result);
            }
        }
        return account;
    }

    private static synchronized void setRemoving() {
        AccountManagerHelper.removing = true;
    }

    private static synchronized void clearRemoving() {
        AccountManagerHelper.removing = false;
    }

    /**
     * Returns null when the context is null or no account of the app's type exists; with several
     * accounts of that type, the first one is used.
     */
    public static Account getAccount(Context context) {
        if (context == null) {
            return null;
        }

        AccountManager ac = AccountManager.get(context);
        final String psAccountType = context.getString(R.string.account_type);

        Account accounts[] = ac.getAccountsByType(psAccountType);
        if (accounts != null && accounts.length > 0) {
            return accounts[0];
        }

        // no account found
        return null;
    }

    /**
     * Strips every leading '+' and '0'. The input must not be null, because equals is called on it
     * first. Trace: "+0039123" becomes "0039123", then "039123", then "39123". The exact string
     * "0" is returned unchanged, but "00" is stripped to an empty string.
     */
    public static String normalizeAccountName(String accountName) {
        if (!accountName.equals("0")
                && StringUtil.isNotBlank(accountName)) {
            while (accountName.startsWith("+") || accountName.startsWith("0")) {
                accountName = accountName.substring(1);
            }
        }
        if (Logger.isLoggable(Logger.INFO)) {
            Logger.info(TAG_LOG, "Normalized account name: " + accountName);
        }
        return accountName;
    }

    public static synchronized boolean isRemoving() {
        return AccountManagerHelper.removing;
    }

    private static String accountRemovedMessage(Account account) {
        return "accountRemoved: " + account;
    }

    private static String resetAnchorsMessage(BaseSource source) {
        return "Reset anchors for source: " + source.getName();
    }

    private static String removingAccountMessage(Account account) {
        return "Removing account: " + account;
    }

    private static String removeFailedMessage() {
        return "Failed to remove account";
    }

    private static String addingAccountMessage() {
        return "Adding account explicitly";
    }

    private static void registerAccount(Account account, Context context) {
        ContactsSyncUtils.applyAddressBookVisibilityAsync(context, account);
    }

    /**
     * The removing flag is set for the whole blocking wait below. If anything throws, the error is
     * only logged and the anchor reset is skipped; the flag is still cleared.
     */
    private static void removeAccount2(Account account, Context context) {

        try {
            Logger.infoWith(TAG_LOG, () -> removingAccountMessage(account));
            // Flag set while the account is being removed
            setRemoving();

            AccountManager accountManager = AccountManager.get(context);
            AccountManagerFuture<Boolean> f;
            f = accountManager.removeAccount(account, null, null);
            // getResult blocks until the AccountManager finishes, so callers of addAccount and
            // removeExistingAccount wait for the removal too.
            f.getResult();

            // Flag cleared once the removal has completed
            clearRemoving();

            resetSourceAnchors(account, context);

        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, AccountManagerHelper::removeFailedMessage, e);
        } finally {
            clearRemoving();
        }

    }

    private static void resetSourceAnchors(Account account, Context context) {
        Logger.traceWith(TAG_LOG, () -> accountRemovedMessage(account));

        AppInitializer initialize = AppInitializer.fromContext(context);

        Enumeration<BaseSource> sources;
        // Only enabled sources are visited; disabled sources keep their anchors.
        sources = initialize.getSourceManager().getEnabledSources();
        while (sources.hasMoreElements()) {
            BaseSource source = sources.nextElement();

            source.getConfig().setStatus(128);

            Logger.debugWith(TAG_LOG, () -> resetAnchorsMessage(source));

            // The anchor is reset through the inner source's config, while the status is set and
            // saved on the outer source's config.
            source.getSource().getConfig().getAnchor().reset();
            source.getConfig().save();
            // Closed only after save, so the reset anchor and status are written first.
            source.getConfig().close();
        }
    }

    // Remove the existing account
    public static void removeExistingAccount(Context context) {

        // Does nothing when the context is null or no account of the type exists.
        Account existingAccount = getAccount(context);
        if (existingAccount != null) {
            removeAccount2(existingAccount, context);
        }
    }
}

/*
 * Switches off the app's contacts sync adapter service and makes ungrouped contacts of the sync
 * account visible in the system address book. applyAddressBookVisibility resolves the account from
 * ContactsSyncManager and hands it to applyAddressBookVisibilityAsync, which runs
 * applyAddressBookVisibilityNow on the RxJava IO scheduler. If the availability checker allows it,
 * that method waits briefly for the provider to hold settings rows for the account type. It then
 * inserts a Settings row with UNGROUPED_VISIBLE set to 1 when the account has no row.
 */
package app.contactsync;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.gallavio.contacts.work.ContactsSyncAdapterService;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import app.contacts.sync.ContactsSyncManager;

public class ContactsSyncUtils {

    private static final String TAG_LOG = "ContactsSyncUtils";

    /**
     * Disables the contacts sync adapter service component.
     */
    public static void disableContactsEditor(Context context) {
        // DONT_KILL_APP keeps the running process alive while the component is disabled. Any
        // failure is only traced and is never thrown to the caller.
        try {
            PackageManager manager = context.getPackageManager();
            ComponentName service = new ComponentName(context, ContactsSyncAdapterService.class);
            manager.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Throwable t) {
            Logger.traceWith(TAG_LOG, ContactsSyncUtils::disableErrorMessage);
        }
    }

    /**
     * Sets the address book visibility of the current account in background.
     * See {@link ContactsContract.Settings}.
     */
    public static void applyAddressBookVisibility(Context context) {
        // Returns at once, because the visibility work happens on a background thread.
        Account account = ContactsSyncManager.getInstance().getAccountProvider().getAccount(context);
        applyAddressBookVisibilityAsync(context, account);
    }

    /**
     * Helper method that schedules the visibility update.
     * @param context
     * @param account Account to set visibility for
     */
    public static void applyAddressBookVisibilityAsync(Context context, Account account) {
        // Runs on the IO scheduler because the provider queries and the polling sleeps block. The
        // returned disposable is not kept, so this code cannot cancel the work, and any error that
        // reaches the subscriber is passed to RxUtils.logError.
        Completable.fromAction(() -> runVisibilityUpdate(context, account))
                .subscribeOn(Schedulers.io())
                .subscribe(RxUtils.emptyAction, RxUtils.logError);
    }

    /**
     * Sets address book visibility immediately.
     *
     * @param context
     * @param account Account to set visibility for
     */
    private static void applyAddressBookVisibilityNow(Context context, Account account) {
        // Wait up to 5 seconds, polling every 500ms, while no settings exist for the account type
        long timeoutMs = 5000;
        
        // Every exception raised inside is caught and logged here, including provider errors and a
        // null account, so callers never see it.
        try {
            if(ContactsSyncManager.getInstance().getAvailabilityChecker().isAvailable(context)) {
                Logger.traceWith(TAG_LOG, ContactsSyncUtils::visibilityMessage);
                // The wait ends when any row for the account type appears, or when ten 500 ms
                // sleeps have brought timeoutMs from 5000 to 0. Either way the code goes on to the
                // insert check. An interrupted sleep skips the decrement, so that round does not
                // count toward the timeout.
                while(isAccountSettingsEmpty(context, account.type) && timeoutMs > 0) {
                    Logger.debugWith(TAG_LOG, ContactsSyncUtils::waitMessage);
                    try {
                        Thread.sleep(500);
                        timeoutMs -= 500;
                    } catch(Exception e) {
                        // Nothing to do
                    }
                }
                ContentResolver cresolver = context.getContentResolver();

                // Insert the settings row only if the account has none yet
                Cursor cursor = cresolver.query(ContactsContract.Settings.CONTENT_URI,
                    new String[] { ContactsContract.Settings.UNGROUPED_VISIBLE },
                    ContactsContract.Settings.ACCOUNT_NAME + " = ? AND " + ContactsContract.Settings.ACCOUNT_TYPE + " = ?",
                    new String[] { account.name, account.type },
                    null);

                try {
                    // The query matches both name and type, so a row belonging to another account
                    // of the same type does not block the insert. A null cursor is treated the
                    // same as an empty result. Setting UNGROUPED_VISIBLE to 1 makes this account's
                    // contacts that belong to no group visible.
                    if(cursor == null || cursor.getCount() == 0) {
                        ContentValues values = new ContentValues();
                        values.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
                        values.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
                        values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
                        cresolver.insert(ContactsContract.Settings.CONTENT_URI, values);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            // The message and its cause are logged only when Logger.isLoggable(0) returns true.
            if (Logger.isLoggable(0)) {
                Logger.errorWithCause(TAG_LOG, e::getMessage, e);
            }
        }
    }


    /**
     * Matches on account type alone, so a row for any account of that type makes this return
     * false. A null cursor, or a cursor with no first row, returns true, and try-with-resources
     * closes the cursor.
     */
    private static boolean isAccountSettingsEmpty(Context context, String accountType) {
        ContentResolver resolver = context.getContentResolver();
        String selection = ContactsContract.Settings.ACCOUNT_TYPE + " = ?";
        try (Cursor cursor = resolver.query(ContactsContract.Settings.CONTENT_URI, null, selection,
                new String[] { accountType }, null)) {
            return cursor == null || !cursor.moveToFirst();
        }
    }

    private static String disableErrorMessage() {
        return "Failed to disable custom contacts editor and contacts syncadapter ";
    }

    private static void runVisibilityUpdate(Context context, Account account) throws Throwable {
        applyAddressBookVisibilityNow(context, account);
    }

    private static String visibilityMessage() {
        return "Setting address book visibility";
    }

    private static String waitMessage() {
        return "Account settings are not empty. Waiting 500ms";
    }
}

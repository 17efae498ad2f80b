/*
 * Manages contacts in the device's native address book through ContactsContract, bound to one
 * account held as a name/type pair in accountInfo. The pair comes from a custom account in the
 * settings at construction, or from ensureAccount. ensureAccount first searches the device's
 * accounts, then accounts seen only in raw contacts, for a type listed by providers. If that finds
 * nothing, it inserts a temporary raw contact with no account, searches again, and then deletes
 * that contact. queryRawContactIds, getItemCount, deleteAllContacts and saveContact all act on
 * that account. saveContact queues insert operations in the inherited operations list, which is
 * flushed once it grows large.
 */
package com.gallavio.contacts.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.contacts.sync.ContactsSyncManager;
import app.contacts.sync.SyncSettings;
import app.contacts.sync.SyncStatus;
import com.gallavio.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeContactManager extends ContactManager {
    private static final String TAG_LOG = "GallavioNativeContactManager";
    /**
     * Kept for AccountManager lookups and for the content resolver used by countAccounts and
     * hasOmhContacts.
     */
    private Context context;

    /**
     * Index 0 holds the name and index 1 holds the type. Both stay null until a custom account is
     * loaded or ensureAccount finds one. findAccountInfo replaces the whole array.
     */
    private String[] accountInfo = {null, null}; // <name, type>

    public NativeContactManager(Context context, SyncStatus syncStatus, SyncSettings syncSettings) {
        super(context, syncStatus, syncSettings);
        this.context = context;
        // A custom account from the settings is taken here; without one, accountInfo stays null
        // until ensureAccount runs.
        loadAccountSettings();
    }

    /**
     * Deletes the contacts with the given display name.
     * @param name the display name to match
     */
    private void deleteContactsByName(String name) {
        Cursor cursor = null;
        try {
            // Matches contacts by display name, then deletes each match through its lookup-key URI
            // rather than its row id.
            cursor = contentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    null,
                    ContactsContract.Contacts.DISPLAY_NAME + " LIKE " + "'" + name + "'",
                    null,
                    null);

            // A null cursor skips the loop, so nothing is deleted and no error is raised.
            while (cursor != null && cursor.moveToNext()) {
                int lookupKeyIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);

                String currentLookupKey = cursor.getString(lookupKeyIndex);

                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                        currentLookupKey);
                contentResolver.delete(uri, null, null);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Copies every account that AccountManager reports into a new list.
     */
    private List<Account> getAccounts2() {
        List<Account> result = new ArrayList<Account>();
        AccountManager accountManager = AccountManager.get(context);
        Collections.addAll(result, accountManager.getAccounts());
        return result;
    }

    /**
     * Queues two operations in one batch. The first inserts a raw contact whose account type and
     * name are null. The second inserts a structured-name data row whose raw contact id is
     * back-referenced to the first operation's result, index 0.
     */
    private void insertRawContact(final String name) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());

        try {
            // A failed batch is only logged, and ensureAccount still runs its second search
            // afterwards.
            contentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG,"Error inserting contact without accounttype ", e);
        }
    }

    @Override
    protected Cursor queryRawContactIds() {
        // The returned cursor holds only _ID values for raw contacts of the current account that
        // are not flagged as deleted.
        StringBuilder where = new StringBuilder();

        String[] projection = new String[] {
                ContactsContract.RawContacts._ID
        };

        // An account lookup is attempted only when both the name and the type are missing.
        if (getAccountName() == null && getAccountType() == null) {
            ensureAccount();
        }

        // With no account name, an empty cursor with the _ID column is returned, so getItemCount
        // reports 0.
        if (getAccountName() == null) {
            return new MatrixCursor(projection);
        }

        where.append(ContactsContract.RawContacts.ACCOUNT_NAME)
                .append("=?")
                .append(" AND ")
                .append(ContactsContract.RawContacts.ACCOUNT_TYPE)
                .append("=?")
                .append(" AND ")
                .append(ContactsContract.RawContacts.DELETED)
                .append("<>1");

        String[] whereArgs = new String[] {
                String.valueOf(getAccountName()),
                String.valueOf(getAccountType())
        };

        // Name and type are bound as selection arguments. The DELETED<>1 clause leaves out rows
        // already marked for deletion.
        Cursor result = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                projection,
                where.toString(),
                whereArgs,
                null);

        return result;
    }

    /**
     * Retrieves the first account whose account_type matches any of the supported providers.
     * It first checks the accounts currently available and then, if there is no match,
     * the accounts found among the raw contacts.
     * @return String[2] with account_name and account_type respectively. The array will hold
     * null values if there is no match.
     */
    public String[] findAccountInfo() {

        // Stays {null, null} unless a match is found. If neither loop assigns it, the result is
        // from the last matchAccount call of the first loop, which is also {null, null}.
        String[] info = {null, null};

        // Get the list of account types of the supported providers
        ArrayList<String> providersList = new ArrayList<String>();
        // providers supplies the account types that count as supported; the lookup matches on type
        // only.
        Collections.addAll(providersList, providers.getAccountTypes());

        HashMap<Account, Integer> counterMap = new HashMap<Account, Integer>();

        List<Account> accounts2 = getAccounts2();
        if (!accounts2.isEmpty()) {

            // The first device account with a supported type is returned at once. Each account
            // checked without a match is seeded into counterMap with a count of 0.
            for (Account account : accounts2) {
                info = matchAccount(providersList, account); // always checks account types

                // If we found one, return it
                if (info[0] != null && info[1] != null) {
                    return info;
                }
                // No match: start its counter at 0
                counterMap.put(account, 0);
            }
        }

        // Count the raw contacts of every account
        HashMap<Account, Integer> contactsCount = countAccounts(counterMap);
        // Remove the accounts already checked
        contactsCount = excludeAccounts(contactsCount, accounts2);

        // What remains are accounts seen only in raw contacts. For example, if the device lists A
        // (unsupported) and raw contacts show A and B (supported), A is removed and B matches.
        // HashMap order is unspecified, so with several matches the chosen one is not fixed.
        for (Map.Entry<Account, Integer> entry : contactsCount.entrySet()) {
            info = matchAccount(providersList, entry.getKey());

            if (info[0] != null && info[1] != null) {
                break;
            }
        }

        return info;
    }

    /**
     * Mutates the given map in place and returns that same map.
     */
    private HashMap<Account, Integer> excludeAccounts(HashMap<Account, Integer> counterMap,
                                                      List<Account> accounts) {
        if (accounts.isEmpty()) {
            return counterMap;
        }

        for (Account account : accounts) {
            if (counterMap.containsKey(account)) {
                counterMap.remove(account);
            }
        }
        return counterMap;
    }

    /**
     * Creates a HashMap which contains as a key a Account object that is assumed to be unique
     * and as value it contains the number of contacts of that account.
     * @param accounts should be empty, but could contain some map data
     * @return the given map, updated with the raw contact counts
     */
    public HashMap<Account, Integer> countAccounts(HashMap<Account, Integer> accounts) {
        // Each raw contact row with a non-null name and type adds one to its account's count. An
        // unseen account starts at 0 and goes to 1. Three rows for one account give 3. Seeded
        // accounts with no rows keep 0. The query has no selection, so rows marked deleted are
        // counted too.
        Cursor cursor = null;
        String[] projection = new String[] {
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.ACCOUNT_NAME
        };

        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    projection,
                    null,
                    null,
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String accountName = cursor.getString(
                            cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
                    String accountType = cursor.getString(
                            cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                    if (accountName != null && accountType != null) {
                        Account account =
                                new Account(accountName, accountType);
                        if (!accounts.containsKey(account)) {
                            accounts.put(account, 0);
                        }
                        int newCount = accounts.get(account) + 1;
                        accounts.put(account, newCount);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Throwable t) {
            try {
                Logger.errorLazyWithCause(TAG_LOG, () -> accountsErrorMessage(), t);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return accounts;
    }

    private static String accountsErrorMessage() {
        return "Failed to read accounts";
    }

    /**
     * Returns the account's name and type when its type appears in the list, and {null, null}
     * otherwise.
     */
    protected String[] matchAccount(List<String> providersList, Account account) {
        String[] resultPairs = {null, null};
        if (providersList.contains(account.type)) {
            resultPairs = new String[]{"".intern(), "".intern()};
            resultPairs[0] = account.name;
            resultPairs[1] = account.type;
        }

        return resultPairs;
    }

    /**
     * Checks if there are previous omh contacts imported in the native addressbook
     * @return true if there are omh contacts, false otherwise
     */
    public boolean hasOmhContacts() {
        // Counts raw contacts whose ACCOUNT_TYPE equals the sync manager's getAccountName value.
        // The result is true when at least one such row exists, and false when none exist or the
        // query fails.
        boolean importSuccessful = false;
        Cursor cursor = null;

        String[] projection = new String[] {ContactsContract.RawContacts.ACCOUNT_TYPE};

        try {
            String selection = new StringBuilder(ContactsContract.RawContacts.ACCOUNT_TYPE)
                    .append("=?")
                    .toString();
            String[] selectionArgs = new String[] {
                    String.valueOf(ContactsSyncManager.getInstance().getAccountName())
            };

            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null);

            if (cursor != null && cursor.getCount() > 0) {
                importSuccessful = true;
            }

        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, "Error checking number of omh contacts  " , e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return importSuccessful;
    }

    /**
     * Replaces the pair only when the settings hold a custom account; otherwise both entries
     * remain null.
     */
    private void loadAccountSettings() {
        if (accountConfig.hasCustomAccount()) {
            accountInfo[0] = accountConfig.getCustomAccountName();
            accountInfo[1] = accountConfig.getCustomAccountType();
        }
    }

    /**
     * Ensures current account to use is not null.
     */
    public void ensureAccount() {
        // Returns early only when both entries are set; this early return also skips the
        // temporary-contact cleanup below.
        if (accountInfo[0] != null && accountInfo[1] != null) {
            // Already have an account
            return;
        }

        // Past the early return, the finally block deletes contacts with the temporary name on
        // every path, including when the first search already succeeds.
        try {

            accountInfo = findAccountInfo();

            if (Logger.isLoggable(3)) {
                if (accountInfo[0] != null && accountInfo[1] != null) {
                    Logger.trace(TAG_LOG, "c " + accountInfo[1]);
                }
            }

            if (accountInfo[0] != null && accountInfo[1] != null) {
                return;
            }

            // Inserts a raw contact under this name with no account, and the account search then
            // runs a second time.
            String nativeTempName = "abc123$FunUser$321cba";

            // Create a Raw Contact if no account was found
            insertRawContact(nativeTempName);

            // Try to fetch the account again
            accountInfo = findAccountInfo();

            if (Logger.isLoggable(3)) {
                if (accountInfo[0] != null && accountInfo[1] != null) {
                    Logger.trace(TAG_LOG, "Using Account type: " + accountInfo[1]);
                }
            }
        } finally {
            // Delete the TEMP contact
            deleteContactsByName("abc123$FunUser$321cba");
        }
    }

    /**
     * Deletes all the contacts of the current account type.
     * @throws IOException if the contacts cannot be deleted
     */
    @Override
    public void deleteAllContacts() throws IOException {

        if (Logger.isLoggable(3)) {
            Logger.trace(TAG_LOG, "Deleting all contacts");
        }

        // With a null account type, no delete runs, nrows stays 0, and the method returns without
        // an error.
        int nrows = 0;
        // Deletes go through the URI returned by asSyncAdapterUri for the raw-contacts table.
        Uri contacts = asSyncAdapterUri(ContactManager.RAW_CONTACTS_URI);
        if (getAccountType() != null) {
            nrows = contentResolver.delete(contacts,
                    ContactsContract.RawContacts.ACCOUNT_TYPE + "=?",
                    new String[] {getAccountType()});
        }

        if (Logger.isLoggable(2)) {
            Logger.debug(TAG_LOG,
                    "Deleted contacts count: " + nrows);
        }

        // Only a negative row count is treated as a failure; a count of 0 is accepted.
        if (nrows < 0) {
            Logger.errorWith(TAG_LOG,"Cannot delete all contacts");
            throw new IOException("Cannot delete contacts");
        }
    }

    @Override
    public String getAccountName() {
        return accountInfo[0];
    }

    @Override
    public String getAccountType() {
        return accountInfo[1];
    }

    /**
     * Returns the total count of items, or the cached count when it is set
     * @throws IOException if the items cannot be read
     */
    @Override
    public int getItemCount() throws IOException {
        // Integer.MIN_VALUE marks the count as not cached, so any other value is returned without
        // querying.
        if (Integer.MIN_VALUE != itemCount) {
            return itemCount;
        }

        // The cursor is closed automatically. A null cursor makes getCount fail, and that failure
        // surfaces as an IOException.
        try (Cursor result = queryRawContactIds()) {
            return result.getCount();
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, "Cannot get all items keys: ", e);
            throw new IOException("Cannot get all items keys");
        }
    }

    @Override
    public String saveContact(Contact contact) throws IOException {

        if (Logger.isLoggable(3)) {
            Logger.trace(TAG_LOG, "Saving contact");
        }

        // Pending operations are applied once 500 - 81 = 419 or more are queued, before this
        // contact's operations are added.
        if (operations.size() >= (500 - 81)) {
            applyPendingOperations();
        }

        Uri insertUri = asSyncAdapterUri(ContactManager.RAW_CONTACTS_URI);

        // The account is looked up only when both entries are null.
        if (accountInfo[0] == null && accountInfo[1] == null) {
            ensureAccount();
        }

        if (Logger.isLoggable(3)) {
            Logger.trace(TAG_LOG, "Using Account: " + accountInfo[0]
                    + ":" + accountInfo[1]);
        }

        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(insertUri)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accountInfo[0])
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accountInfo[1]);

        operations.add(builder.build());

        // The raw contact insert's position is recorded before appendContactData queues the
        // contact's data operations after it.
        lastRawContactIndex = operations.size() - 1;
        rawContactIndexes.add(lastRawContactIndex);

        appendContactData(contact, null, operations);

        // No key is returned, because the operations are only queued here and not yet applied.
        return null;
    }
}

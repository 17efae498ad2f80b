package com.gallavio.contacts.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import app.contacts.sync.ContactsSyncManager;
import app.contacts.sync.SyncSettings;
import app.contacts.sync.SyncStatus;

import com.gallavio.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Reads and writes the contacts of one account of the device address book. This one keeps them
 * under the app's own Android account (the one of ContactsSyncManager's account provider);
 * NativeContactManager keeps them under an account of the device. Writes are queued in
 * {@link #operations} and applied in batches.
 */
public class ContactManager {

    private static final String TAG_LOG = "ContactManager";

    public static final Uri RAW_CONTACTS_URI = ContactsContract.RawContacts.CONTENT_URI;

    /** The account types of the device address books that contacts may be kept in. */
    public static class Providers {
        private final SyncStatus syncStatus;

        Providers(SyncStatus syncStatus) {
            this.syncStatus = syncStatus;
        }

        public String[] getAccountTypes() {
            String[] types = syncStatus.getErrors();
            return types == null ? new String[0] : types;
        }
    }

    /** The native address book account stored in the settings, when one was chosen. */
    public static class AccountConfig {
        private final SyncSettings syncSettings;

        AccountConfig(SyncSettings syncSettings) {
            this.syncSettings = syncSettings;
        }

        public boolean hasCustomAccount() {
            return syncSettings.isDeletionAllowed();
        }

        public String getCustomAccountName() {
            return syncSettings.getDeviceId();
        }

        public String getCustomAccountType() {
            return syncSettings.getServerUrl();
        }
    }

    private final Context context;
    protected final ContentResolver contentResolver;
    protected final Providers providers;
    protected final AccountConfig accountConfig;

    /** Pending writes, applied by applyPendingOperations. */
    protected final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    /** Position in operations of each queued raw contact insert, in the order of saveContact. */
    protected final List<Integer> rawContactIndexes = new ArrayList<>();
    protected int lastRawContactIndex = -1;
    /** Integer.MIN_VALUE while no count is cached. */
    protected int itemCount = Integer.MIN_VALUE;
    /** Keys of the contacts inserted by the batches applied so far, in insert order. */
    private final List<String> newKeys = new ArrayList<>();

    public ContactManager(Context context, SyncStatus syncStatus, SyncSettings syncSettings) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.providers = new Providers(syncStatus);
        this.accountConfig = new AccountConfig(syncSettings);
    }

    public String getAccountName() {
        return ContactsSyncManager.getInstance().getAccountProvider().getAccount(context).name;
    }

    public String getAccountType() {
        return ContactsSyncManager.getInstance().getAccountProvider().getAccount(context).type;
    }

    /**
     * Writes made through the returned uri count as the sync adapter's own, so the provider does
     * not mark them dirty.
     */
    protected Uri asSyncAdapterUri(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, String.valueOf(getAccountName()))
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, String.valueOf(getAccountType()))
                .build();
    }

    /** The ids of the account's raw contacts that are not deleted. */
    protected Cursor queryRawContactIds() {
        return contentResolver.query(RAW_CONTACTS_URI,
                new String[] {ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND "
                        + ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND "
                        + ContactsContract.RawContacts.DELETED + "<>1",
                new String[] {String.valueOf(getAccountName()), String.valueOf(getAccountType())},
                null);
    }

    /** The keys (raw contact ids) of all the account's contacts. */
    public List<String> getAllKeys() throws IOException {
        List<String> keys = new ArrayList<>();
        try (Cursor cursor = queryRawContactIds()) {
            while (cursor != null && cursor.moveToNext()) {
                keys.add(cursor.getString(0));
            }
        } catch (Exception e) {
            throw new IOException("Cannot get all items keys", e);
        }
        return keys;
    }

    public int getItemCount() throws IOException {
        if (Integer.MIN_VALUE != itemCount) {
            return itemCount;
        }
        return getAllKeys().size();
    }

    /** Reads the contact with the given key, or null when it has no data rows. */
    public Contact loadContact(String key) throws IOException {
        Contact contact = null;
        try (Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                new String[] {ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1,
                        ContactsContract.Data.DATA2, ContactsContract.Data.DATA3},
                ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[] {key}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (contact == null) {
                    contact = new Contact();
                }
                String mimeType = cursor.getString(0);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.setDisplayName(cursor.getString(1));
                    contact.setGivenName(cursor.getString(2));
                    contact.setFamilyName(cursor.getString(3));
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.getPhones().add(new Contact.Entry(cursor.getString(1), cursor.getInt(2)));
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.getEmails().add(new Contact.Entry(cursor.getString(1), cursor.getInt(2)));
                }
            }
        } catch (Exception e) {
            throw new IOException("Cannot load contact " + key, e);
        }
        return contact;
    }

    /**
     * Queues the insert of a raw contact of this account and its data rows. The key is known once
     * the batch is applied (see {@link #applyPendingOperations}), so null is returned.
     */
    public String saveContact(Contact contact) throws IOException {
        if (operations.size() >= (500 - 81)) {
            applyPendingOperations();
        }
        operations.add(ContentProviderOperation.newInsert(asSyncAdapterUri(RAW_CONTACTS_URI))
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, getAccountName())
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, getAccountType())
                .build());
        lastRawContactIndex = operations.size() - 1;
        rawContactIndexes.add(lastRawContactIndex);
        appendContactData(contact, null, operations);
        return null;
    }

    /** Queues the delete of the raw contact with the given key. */
    public void deleteContact(String key) throws IOException {
        if (operations.size() >= (500 - 81)) {
            applyPendingOperations();
        }
        operations.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(
                asSyncAdapterUri(RAW_CONTACTS_URI), Long.parseLong(key))).build());
    }

    /**
     * Appends the data rows of the contact. With a null rawContactId they refer back to the raw
     * contact inserted at lastRawContactIndex.
     */
    protected void appendContactData(Contact contact, Long rawContactId, List<ContentProviderOperation> ops) {
        ops.add(dataRow(rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, contact.getDisplayName())
                .withValue(StructuredName.GIVEN_NAME, contact.getGivenName())
                .withValue(StructuredName.FAMILY_NAME, contact.getFamilyName())
                .build());
        for (Contact.Entry phone : contact.getPhones()) {
            ops.add(dataRow(rawContactId)
                    .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone.value)
                    .withValue(Phone.TYPE, phone.type)
                    .build());
        }
        for (Contact.Entry email : contact.getEmails()) {
            ops.add(dataRow(rawContactId)
                    .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, email.value)
                    .withValue(Email.TYPE, email.type)
                    .build());
        }
    }

    private ContentProviderOperation.Builder dataRow(Long rawContactId) {
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(asSyncAdapterUri(ContactsContract.Data.CONTENT_URI));
        return rawContactId == null
                ? builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, lastRawContactIndex)
                : builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
    }

    /**
     * Applies the queued writes. The keys of the contacts inserted are kept for
     * {@link #takeNewKeys}.
     */
    public void applyPendingOperations() throws IOException {
        if (operations.isEmpty()) {
            return;
        }
        try {
            ContentProviderResult[] results = contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
            for (int index : rawContactIndexes) {
                newKeys.add(String.valueOf(ContentUris.parseId(results[index].uri)));
            }
            itemCount = Integer.MIN_VALUE;
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, "Cannot apply contacts operations", e);
            throw new IOException("Cannot apply contacts operations", e);
        } finally {
            operations.clear();
            rawContactIndexes.clear();
            lastRawContactIndex = -1;
        }
    }

    /** Applies what is queued and returns the keys of the contacts inserted since the last call. */
    public List<String> takeNewKeys() throws IOException {
        applyPendingOperations();
        List<String> keys = new ArrayList<>(newKeys);
        newKeys.clear();
        return keys;
    }

    /** Deletes all the contacts of this account. */
    public void deleteAllContacts() throws IOException {
        int rows = contentResolver.delete(asSyncAdapterUri(RAW_CONTACTS_URI),
                ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?",
                new String[] {String.valueOf(getAccountName()), String.valueOf(getAccountType())});
        if (rows < 0) {
            throw new IOException("Cannot delete contacts");
        }
        itemCount = Integer.MIN_VALUE;
    }

    /** The vCard properties that a contact carries, offered as the data store's filter fields. */
    public Vector getFields() {
        Vector fields = new Vector();
        fields.addElement("N");
        fields.addElement("FN");
        fields.addElement("TEL");
        fields.addElement("EMAIL");
        return fields;
    }
}

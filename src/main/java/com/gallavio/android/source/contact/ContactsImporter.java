/*
 * Copies contacts from the device's other accounts into the synced address book on an IO thread,
 * then schedules a sync on the main thread. It first collects the display names of every contact
 * the manager already holds. It then walks the device's raw contacts from other account types and
 * saves each one whose name is not yet in that set. The count of new keys is logged and returned,
 * and the sync is scheduled whatever the count.
 */
package com.gallavio.android.source.contact;

import android.app.Activity;
import android.database.Cursor;
import android.provider.ContactsContract;

import app.contacts.sync.ContactsSyncManager;
import app.display.BaseScreen;

import com.gallavio.contacts.sync.Contact;
import com.gallavio.contacts.sync.ContactManager;
import com.gallavio.contacts.sync.ContactSyncSource;
import com.gallavio.contacts.sync.ContactsSourceFactory;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

/**
 * Imports the contacts of the device's other accounts into the synced address book, skipping the
 * names it already has, then asks for a sync so they are backed up.
 */
public class ContactsImporter {

    private static final String TAG_LOG = "ContactsImporter";

    private final Activity activity;

    public ContactsImporter(Activity activity) {
        this.activity = activity;
    }

    public void importContacts(BaseScreen screen) {
        Single.fromCallable(this::copyContacts)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onImported, RxUtils.logError);
    }

    private int copyContacts() throws Exception {
        ContactSyncSource source = ContactsSourceFactory.create(activity.getApplicationContext());
        if (source == null) {
            // Without a sync source nothing is copied, and the sync is still scheduled with a
            // count of 0.
            return 0;
        }
        ContactManager manager = source.getContactManager();
        Set<String> names = new HashSet<>();
        for (String key : manager.getAllKeys()) {
            Contact contact = manager.loadContact(key);
            if (contact != null) {
                names.add(String.valueOf(contact.getDisplayName()));
            }
        }
        // The query keeps raw contacts with no account type or an account type other than the
        // manager's own, and drops rows marked deleted.
        try (Cursor cursor = activity.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts._ID},
                "(" + ContactsContract.RawContacts.ACCOUNT_TYPE + " IS NULL OR "
                        + ContactsContract.RawContacts.ACCOUNT_TYPE + "<>?) AND "
                        + ContactsContract.RawContacts.DELETED + "<>1",
                new String[] {String.valueOf(manager.getAccountType())}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                Contact contact = manager.loadContact(cursor.getString(0));
                // Set.add returns false for a name already seen, so duplicates are skipped,
                // including among the newly found contacts. A null name becomes the text "null",
                // so at most one nameless contact is saved.
                if (contact != null && names.add(String.valueOf(contact.getDisplayName()))) {
                    manager.saveContact(contact);
                }
            }
        }
        List<String> imported = manager.takeNewKeys();
        Logger.info(TAG_LOG, "Contacts imported: " + imported.size());
        return imported.size();
    }

    private void onImported(int count) {
        ContactsSyncManager.getInstance().getWorker().scheduleSync(true);
    }
}

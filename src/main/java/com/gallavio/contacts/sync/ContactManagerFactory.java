package com.gallavio.contacts.sync;

import android.content.Context;

import app.contacts.sync.ContactsSyncManager;
import app.contacts.sync.SyncSettings;
import app.contacts.sync.SyncStatus;

/**
 * Gives the contact manager of the address book that contacts are synced with: the native one
 * once a native address book account is stored in the settings, else the app's own account.
 */
public final class ContactManagerFactory {

    private ContactManagerFactory() {
    }

    public static ContactManager create(Context context) {
        SyncStatus syncStatus = ContactsSyncManager.getInstance().getSyncStatus();
        SyncSettings syncSettings = ContactsSyncManager.getInstance().getSettings();
        if (syncSettings.isDeletionAllowed()) {
            return new NativeContactManager(context, syncStatus, syncSettings);
        }
        return new ContactManager(context, syncStatus, syncSettings);
    }
}

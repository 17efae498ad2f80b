package com.gallavio.contacts.sync;

import android.content.Context;

import app.contacts.sync.SyncSettings;
import app.contacts.sync.SyncStatus;

import com.gallavio.contacts.storage.ContactKeysTable;

import java.io.IOException;

/**
 * Removes the contacts that the sync put on the device and forgets the sync state, when the
 * user's data is deleted. In the app's own account every contact is the sync's; in a native
 * account only those recorded in the app's table are.
 */
public class PimDataResetter {

    private final Context context;
    private final SyncStatus syncStatus;
    private final SyncSettings syncSettings;

    public PimDataResetter(Context context, SyncStatus syncStatus, SyncSettings syncSettings) {
        this.context = context;
        this.syncStatus = syncStatus;
        this.syncSettings = syncSettings;
    }

    public void reset() throws IOException {
        if (syncSettings.isDeletionAllowed()) {
            NativeContactManager manager = new NativeContactManager(context, syncStatus, syncSettings);
            new GallavioContactsAdapter(new ContactKeysTable(context, syncStatus.getMessage(), "contacts"),
                    context, manager).deleteAll();
        } else {
            new ContactManager(context, syncStatus, syncSettings).deleteAllContacts();
        }
        ContactSourcePlugin plugin = ContactSourcePlugin.getInstance();
        if (plugin.getSyncSource() != null || plugin.initialize(context)) {
            plugin.resetConfig();
            plugin.saveConfig();
        }
    }
}

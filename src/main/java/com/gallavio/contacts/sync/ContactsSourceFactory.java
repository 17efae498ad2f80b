package com.gallavio.contacts.sync;

import android.content.Context;

/**
 * Gives the contacts sync source, setting it up first when it is not yet.
 */
public final class ContactsSourceFactory {

    private ContactsSourceFactory() {
    }

    /** Null when contacts are not available (no permission). */
    public static ContactSyncSource create(Context context) {
        ContactSourcePlugin plugin = ContactSourcePlugin.getInstance();
        if (plugin.getSyncSource() == null) {
            plugin.initialize(context);
        }
        return plugin.getSyncSource();
    }
}

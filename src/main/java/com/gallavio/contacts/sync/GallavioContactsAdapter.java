package com.gallavio.contacts.sync;

import android.content.Context;

import com.gallavio.contacts.storage.ContactKeysTable;

import java.io.IOException;
import java.util.List;

/**
 * Adapter for a native address book account that other apps share: the keys of the contacts that
 * the sync writes there are recorded in the app's table, and a reset deletes only those.
 */
public class GallavioContactsAdapter extends NativeContactsAdapter {

    private final ContactKeysTable table;

    public GallavioContactsAdapter(ContactKeysTable table, Context context, ContactManager contactManager) {
        super(context, contactManager);
        this.table = table;
    }

    @Override
    public List<String> commit() throws IOException {
        List<String> keys = super.commit();
        table.addKeys(keys);
        return keys;
    }

    @Override
    public void deleteAll() throws IOException {
        for (String key : table.getKeys()) {
            contactManager.deleteContact(key);
        }
        contactManager.applyPendingOperations();
        table.clear();
    }
}

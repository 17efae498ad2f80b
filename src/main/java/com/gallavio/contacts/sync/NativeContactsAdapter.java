/*
 * Implements SourceAdapter by passing each call straight to the ContactManager, so reads, queued
 * inserts, commits, counts and deletion all act on that manager's account as a whole. Subclasses
 * reach the context and manager through the protected fields. GallavioContactsAdapter overrides
 * commit and deleteAll to record, and later delete, only the keys it wrote.
 */
package com.gallavio.contacts.sync;

import android.content.Context;

import java.io.IOException;
import java.util.List;

/**
 * Adapter straight over the contact manager: every contact of its account takes part in the sync.
 */
public class NativeContactsAdapter implements SourceAdapter {

    protected final Context context;
    protected final ContactManager contactManager;

    public NativeContactsAdapter(Context context, ContactManager contactManager) {
        this.context = context;
        this.contactManager = contactManager;
    }

    @Override
    public List<String> getAllKeys() throws IOException {
        return contactManager.getAllKeys();
    }

    @Override
    public Contact getContact(String key) throws IOException {
        return contactManager.loadContact(key);
    }

    @Override
    public void addContact(Contact contact) throws IOException {
        contactManager.saveContact(contact);
    }

    @Override
    public List<String> commit() throws IOException {
        // The commit result is exactly the list takeNewKeys hands back, and subclasses build on
        // that list.
        return contactManager.takeNewKeys();
    }

    @Override
    public void deleteAll() throws IOException {
        // Removes everything the manager holds, not only contacts this sync wrote.
        contactManager.deleteAllContacts();
    }

    @Override
    public int getItemCount() throws IOException {
        return contactManager.getItemCount();
    }
}

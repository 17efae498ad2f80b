package com.gallavio.contacts.sync;

import java.io.IOException;
import java.util.List;

/**
 * How the contacts sync source reads and writes the contacts of the address book.
 */
public interface SourceAdapter {

    List<String> getAllKeys() throws IOException;

    Contact getContact(String key) throws IOException;

    /** Queues the contact for insertion; {@link #commit} applies and gives the new keys. */
    void addContact(Contact contact) throws IOException;

    List<String> commit() throws IOException;

    /** Removes the contacts that this adapter manages. */
    void deleteAll() throws IOException;

    int getItemCount() throws IOException;
}

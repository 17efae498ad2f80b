package com.gallavio.client.controller;

import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * Counts the contacts in the device's address book.
 */
public class ContactCountReader {

    private final Controller controller;

    public ContactCountReader(Controller controller) {
        this.controller = controller;
    }

    /**
     * 0 when the address book can't be read.
     */
    public int getCount() {
        try (Cursor cursor = controller.getConfiguration().getContext().getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID}, null, null, null)) {
            return cursor != null ? cursor.getCount() : 0;
        } catch (SecurityException e) {
            return 0;
        }
    }
}

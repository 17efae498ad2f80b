package com.gallavio.client.controller;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.gallavio.util.Logger;

/**
 * Counts the contacts of the device; 0 when they can't be read (no permission, no provider).
 */
public class ContactCountReader {

    private final Controller controller;

    public ContactCountReader(Controller controller) {
        this.controller = controller;
    }

    public int getCount() {
        try (Cursor cursor = controller.getConfiguration().getContext().getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, new String[] {ContactsContract.Contacts._ID}, null, null, null)) {
            return cursor != null ? cursor.getCount() : 0;
        } catch (RuntimeException e) {
            Logger.errorWithCause("ContactCountReader", () -> "Cannot count the contacts", e);
            return 0;
        }
    }
}

package com.gallavio.android;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.util.Logger;

public class ContactUtils {
	
	/**
	 * Finds all contacts who have an entry with the given e-mail.
	 * 
	 * @param context the current context
	 * @param email the e-mail
	 * @return a cursor over the result. You must close this cursor!
	 */
	public static Cursor queryContactEmails(Context context, String email) {
		// The email is encoded so it stays a single path segment of the filter URI.
		Uri filter = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(email));
		ContentResolver cr = context.getContentResolver();
		// The resolver may return null; callers must check before use and close the cursor.
		Cursor cur = cr.query(filter,
		        new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
	    return cur;
	}

	/*
	 * Look-up the display name of the contact with the passed e-mail.
	 */
	private static String getContactName(final Context context, String email) {

		// If we don't have the permission to access the contacts, we cannot
		// perform the lookup or display the contact name
		if (!Permissions.PermissionChecker.create(context).hasContactsAccess()) {
			// Returning null here makes getContactNameOrDefault fall back to the default name.
			return null;
		}

		Cursor cursor = queryContactEmails(context, email);
		try {
			// When several contacts share the email, only the first row's name is used.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
				return cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			}
			return null;
		} finally {
			// The cursor is closed on every path, including when reading the name throws.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns the display name of the contact with the passed email, or
	 * defaultName if there is no such contact.
	 */
	public static String getContactNameOrDefault(Context context, String email, String defaultName) {
		// Null means no permission or no match; defaultName is returned as given and may itself be
		// null.
		String contactName = getContactName(context, email);
		if (contactName != null){
			return contactName;
		} else {
			return defaultName;
		}
	}

	/**
	 * Queries the contacts provider to find all the contacts' email addresses
	 * which match the passed filter.
	 * @param context the current context
	 * @param filter the prefix to match, or null for all entries
	 * @return Cursor
	 */
	public static Cursor queryEmails(Context context, String filter) {
		String[] projectionFields = new String[] {
				ContactsContract.CommonDataKinds.Email._ID,
				ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.DATA
		};

		// Query parameters
		String where = null;
		String[] params = null;

		if (filter != null) {
			// The same prefix is bound to both placeholders, so a row matches on name or address.
			// A "%" or "_" inside filter also acts as a LIKE wildcard.
			params = new String[] { filter + "%", filter + "%" }; // Add % to query for matches starting with the string
			where =  ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
					+ " LIKE ?" + " OR " + ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?";
		}

		// Make the query
		return context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				projectionFields,
				where, // Which rows to return (all rows when null)
				params,       // Arguments for the selection
				ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " ASC"); // Order-by clause
	}

	public static String getEmailFromUri(Context context, Uri data) {
        String result = null;

        try {
            // The last path segment is taken as the _id of an Email data row.
            String id = data.getLastPathSegment();
            Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "_id=?", new String[] { id }, null);
            try {
                // Any failure, including a null cursor, is logged and leaves result null.
                int dataIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);

                if (cursor.moveToFirst()) {
                    result = cursor.getString(dataIdx);
                    Logger.debug("ContactUtil", "Got email: " + result);
                } else {
                    Logger.debug("ContactUtil",  "No results");
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } catch (Exception e) {
            Logger.debug("ContactUtil", "Failed to get email data " + e.getMessage());
        }

        return result;
    }
}

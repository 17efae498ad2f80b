package start;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * Stands in for the device's contacts provider ("com.android.contacts"): raw contacts and their
 * data rows in an in-memory SQLite database, contacts as a view over the raw contacts.
 */
public class DeviceContacts extends SqliteProvider {

    public static DeviceContacts install() {
        return Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** The user saves a contact of that name in the phone's address book (its default account); returns the raw contact. */
    public static Uri addContact(Context context, String displayName) {
        return addContact(context, new ContentValues(), displayName);
    }

    /** The same, in the address book of that account. */
    public static Uri addContact(Context context, Account account, String displayName) {
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
        return addContact(context, raw, displayName);
    }

    private static Uri addContact(Context context, ContentValues raw, String displayName) {
        Uri contact = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw);
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(contact.getLastPathSegment()));
        name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        name.put(ContactsContract.Data.DATA1, displayName);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
        return contact;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 1, version INTEGER DEFAULT 1,"
                + " sourceid TEXT, sync1 TEXT, sync2 TEXT, contact_id INTEGER, display_name TEXT)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0");
        for (int i = 1; i <= 15; i++) {
            data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        }
        db.execSQL(data.append(")").toString());
        db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, r._id AS lookup, r.deleted AS deleted,"
                + " (SELECT d.data1 FROM data d WHERE d.raw_contact_id = r._id AND d.mimetype = '"
                + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name"
                + " FROM raw_contacts r");
        return true;
    }

    @Override
    String table(Uri uri) {
        String first = uri.getPathSegments().get(0);
        return "raw_contacts".equals(first) ? "raw_contacts" : "data".equals(first) ? "data" : "contacts";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if ("raw_contacts".equals(table)) {
            if (values.getAsString("account_name") == null) {
                // Without an account the phone's default (local) account, of the type the app's
                // customization names (nativeaddressbook), holds the contact.
                String name = uri.getQueryParameter("account_name");
                values.put("account_name", name == null ? "Phone" : name);
                values.put("account_type", name == null ? "com.android.contacts" : uri.getQueryParameter("account_type"));
            }
            if ("true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER))) {
                values.put("dirty", 0);
            }
        }
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), db.insert(table, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = table(uri);
        if ("contacts".equals(table)) {
            // A contact (by id or lookup key, here the raw contact's id) is deleted with its raw contact.
            return db.delete("raw_contacts", "_id=?", new String[] {uri.getLastPathSegment()});
        }
        if ("raw_contacts".equals(table) && !"true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER))) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            return db.update(table, deleted, where(uri, selection), args(uri, args));
        }
        return super.delete(uri, selection, args);
    }
}

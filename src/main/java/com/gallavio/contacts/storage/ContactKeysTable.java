/*
 * Keeps a set of string keys in one table per source, inside a database file that other helpers
 * also open. The helper's create and upgrade hooks do nothing. Instead, every call to open runs
 * CREATE TABLE IF NOT EXISTS first, so addKeys, getKeys and clear also work on a fresh file or for
 * a new source.
 */
package com.gallavio.contacts.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Table of the app's SQLite database that records the keys (raw contact ids) of the contacts that
 * the sync wrote into a shared address book account, one table per sync source.
 */
public class ContactKeysTable {

    /** Same version as the app's other helpers of this database. */
    private static final int DATABASE_VERSION = 3;

    private final SQLiteOpenHelper helper;
    private final String tableName;

    public ContactKeysTable(Context context, String databaseName, String sourceName) {
        // Every non-word character becomes an underscore, so the name is usable as an SQL
        // identifier; for example "contacts.v2" gives "synced_keys_contacts_v2".
        this.tableName = "synced_keys_" + sourceName.replaceAll("\\W", "_");
        // The hooks are left empty because the table is created on demand in open.
        this.helper = new SQLiteOpenHelper(context, databaseName, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private synchronized SQLiteDatabase open() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Runs on every open; the first call creates the table, and later calls leave it as it is.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (item_key text PRIMARY KEY)");
        return db;
    }

    public void addKeys(List<String> keys) {
        SQLiteDatabase db = open();
        // One transaction for the whole list. CONFLICT_IGNORE skips a key already stored, so
        // adding "5" twice keeps one row.
        db.beginTransaction();
        try {
            for (String key : keys) {
                ContentValues values = new ContentValues();
                values.put("item_key", key);
                db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            // If an insert throws before setTransactionSuccessful, ending the transaction rolls
            // back every insert of this call.
            db.endTransaction();
        }
    }

    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        // No selection and no sort order are given, so all keys come back in an unspecified order;
        // an empty table gives an empty list.
        try (Cursor cursor = open().query(tableName, new String[] {"item_key"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                keys.add(cursor.getString(0));
            }
        }
        return keys;
    }

    public void clear() {
        // A null where clause deletes every row but keeps the table.
        open().delete(tableName, null, null);
    }
}

/*
 * Builds SQLite tables from ContactsTable schemas and hands out one open helper per database name.
 * Callers get the helper through getInstance, then call createTable with a database from it. The
 * CREATE statement is assembled from the table's field names, type codes, flag bits and primary
 * key index, and writable connections are set to enforce foreign keys.
 */
package com.gallavio.contacts.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * There is one instance of this class per database name (use
 * getInstance).
 */
class ContactsDatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION  = 3;

    /**
     * Keyed by database name only, so later calls for a name return the helper built with the
     * first call's Context. Synchronized on the class so two threads cannot build two helpers for
     * one name.
     */
    public static synchronized ContactsDatabaseHelper getInstance(Context c, String name) {
        if (!instances.containsKey(name)) {
            instances.put(name, new ContactsDatabaseHelper(c, name));
        }
        return instances.get(name);
    }
    private static final Map<String, ContactsDatabaseHelper> instances =
            new HashMap<String, ContactsDatabaseHelper>();

    private ContactsDatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    /**
     * Can be called repeatedly because the statement uses IF NOT EXISTS; an existing table is left
     * untouched even if the schema now differs.
     */
    public synchronized void createTable(SQLiteDatabase db, ContactsTable table) {
        db.execSQL(buildCreateTableSql(table));
    }

    /**
     * For table t with id (type 1, primary key, auto key), name (type 2, flag 1) and mail (type 0,
     * flag 1) this yields CREATE TABLE IF NOT EXISTS t (id integer PRIMARY KEY AUTOINCREMENT, name
     * text collate nocase, mail text, UNIQUE(name, mail)); the unique fields form one combined
     * constraint.
     */
    protected String buildCreateTableSql(ContactsTable table) {
        StringBuilder tableSql = new StringBuilder();
        tableSql.append("CREATE TABLE IF NOT EXISTS ");
        tableSql.append(table.getTableName());
        tableSql.append(" (");
        int k, j;
        List<String> uniqueFields = new ArrayList<String>();
        for (j = k = 0; k < table.getFieldCount(); ++k) {
            String fieldName = table.getFieldName(k);
            if (k > 0) {
                tableSql.append(", ");
            }
            int[] fieldFlags = table.getFieldFlags();
            // flag bit 1 marks a unique field
            if (fieldFlags != null && ((fieldFlags[k] & 1) != 0)) {
                uniqueFields.add(fieldName);
            }
            tableSql.append(fieldName);
            tableSql.append(" ");
            // field types: 0 string, 1 integer, 2 case insensitive text
            switch (table.getFieldType(k)) {
                case 0:
                    tableSql.append("text");
                    break;
                case 2:
                    tableSql.append("text collate nocase");
                    break;
                case 1:
                    tableSql.append("integer");
                    break;
            }
            if (k == table.getPrimaryKeyIndex()) {
                tableSql.append(" PRIMARY KEY");
                if (table.getSchema().isAutoKey()) {
                    // SQLite accepts AUTOINCREMENT only on an integer primary key, so other key
                    // types are rejected before any SQL runs.
                    if (table.getFieldType(table.getPrimaryKeyIndex()) != 1) {
                        throw new IllegalArgumentException("Autoincrement can only be applied to long keys");
                    }
                    tableSql.append(" AUTOINCREMENT");
                }
            }
        }
        if (uniqueFields.size() > 0) {
            tableSql.append(", UNIQUE(");
            for (String v : uniqueFields) {
                if (j > 0) {
                    tableSql.append(", ");
                }
                tableSql.append(v);
                j++;
            }
            tableSql.append(")");
        }
        tableSql.append(");");
        return tableSql.toString();
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Foreign key enforcement is set per connection in SQLite, so it is switched on each time
        // a writable connection is configured.
        if (!db.isReadOnly()) db.execSQL("PRAGMA foreign_keys=ON;");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created through createTable.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // no upgrade steps
    }

}

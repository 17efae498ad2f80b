/*
 * Creates SQLite tables from Table schema descriptions and keeps one open helper per database
 * name. It also switches on foreign key enforcement for writable connections. buildCreateTableSql
 * turns each column's type code, key position and size flags into a single CREATE TABLE IF NOT
 * EXISTS statement, which createTable executes.
 */
package com.gallavio.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gallavio.client.storage.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LabelDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Keyed by database name, so every caller asking for the same name shares one helper.
     */
    private static final Map<String , LabelDatabaseHelper> instances = new HashMap<String, LabelDatabaseHelper>();
    private static final int DATABASE_VERSION = 3;

    private LabelDatabaseHelper(Context context, String dbName) {
        super(context, dbName, null, LabelDatabaseHelper.DATABASE_VERSION);
    }

    /**
     * The context passed on the first call for a name is the one kept. Later calls for that name
     * ignore their context.
     */
    public static synchronized LabelDatabaseHelper getInstance(Context context,
            String dbName) {
        if (!instances.containsKey(dbName)) {
            instances.put(dbName, new LabelDatabaseHelper(context, dbName));
        }
        return instances.get(dbName);
    }

    public synchronized void createTable(SQLiteDatabase db, Table table) {
        db.execSQL(buildCreateTableSql(table));
    }

    /**
     * Example: key column _id of type 1 with an auto key, plus column name of type 2 with size bit
     * 1 set, on table t, gives "CREATE TABLE IF NOT EXISTS t (_id integer PRIMARY KEY
     * AUTOINCREMENT, name text collate nocase, UNIQUE(name));". All flagged columns form one
     * combined UNIQUE constraint, not one constraint each.
     */
    protected String buildCreateTableSql(Table table) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ");
        sql.append(table.getName());
        sql.append(" (");
        List<String> uniques = new ArrayList<String>();
        for (int i = 0; i < table.getColumnCount(); i++) {
            String columnName = table.getColumnName(i);
            if (i > 0) {
                sql.append(", ");
            }

            int[] columnSizes = table.getColumnSizes();
            // bit 1 marks a column as part of the UNIQUE constraint
            if (columnSizes != null && (columnSizes[i] & 1) != 0) {
                uniques.add(columnName);
            }
            sql.append(columnName);
            sql.append(" ");
            // A type code other than 0, 1 or 2 adds no type, leaving the column untyped.
            switch (table.getColumnType(i)) {
            case 0:
                sql.append("text");
                break;
            case 2:
                sql.append("text collate nocase");
                break;
            case 1:
                sql.append("integer");
                break;
            }
            // AUTOINCREMENT is only valid on an integer key. An auto key of any other type throws
            // IllegalArgumentException before any SQL runs.
            if (i == table.getKeyIndex()) {
                sql.append(" PRIMARY KEY");
                if(table.getSchema().isAutoKey()) {
                    if(table.getColumnType(table.getKeyIndex()) == 1) {
                        sql.append(" AUTOINCREMENT");
                    } else {
                        throw new IllegalArgumentException("Autoincrement can only be applied to long keys");
                    }
                }
            }
        }
        if (uniques.size() > 0) {
            sql.append(", UNIQUE(");
            int count = 0;
            for (String unique : uniques) {
                if (count > 0) {
                    sql.append(", ");
                }
                sql.append(unique);
                count ++;
            }
            sql.append(")");
        }

        sql.append(");");
        return sql.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
    }

}

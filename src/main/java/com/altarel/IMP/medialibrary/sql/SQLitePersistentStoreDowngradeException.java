package com.altarel.IMP.medialibrary.sql;

import android.database.sqlite.SQLiteException;

/**
 * The media library found a database written by a newer version, which it cannot read.
 */
public class SQLitePersistentStoreDowngradeException extends SQLiteException {
    public SQLitePersistentStoreDowngradeException(String message) {
        super(message);
    }
}

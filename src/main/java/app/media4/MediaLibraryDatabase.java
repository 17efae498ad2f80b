/*
 * Wraps the media library's SQLite database. It creates and upgrades the schema, turns
 * MediaPropertyQuery objects into SELECT, UPDATE and DELETE SQL, writes entity rows and the link
 * rows that tie groups, items, participants and share events together, and turns result rows back
 * into MediaObject instances. Entities built from rows are kept in identity storage: media items
 * go into a 30000-entry LRU cache while caching is on, and otherwise into a per-kind
 * WeakLongSparseArray, so readEntity returns the instance already registered for an id before
 * building a new one. The db field stays null until openWritableDatabase assigns it, and most
 * instance methods use it, so that call must come first. beginTransaction and endTransactionCount
 * keep a counter that close checks before it shuts the connection.
 */
package app.media4;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.LruCache;

import androidx.annotation.NonNull;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaObject;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareFromEvent;
import com.altarel.IMP.medialibrary.ShareFromGroupEvent;
import com.altarel.IMP.medialibrary.ShareFromParticipantEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.ShareToEvent;
import com.altarel.IMP.medialibrary.ShareToGroupEvent;
import com.altarel.IMP.medialibrary.ShareToParticipantEvent;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhoto;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.lang.reflect.Constructor;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MediaLibraryDatabase extends SQLiteOpenHelper {
    /**
     * Static, so every instance shares it. The constructor reads it to decide whether to build
     * entityCache, isCacheable reads it on every lookup, and disableCache clears it for all
     * instances at once.
     */
    public static boolean useCache = true;
    /**
     * Holds the result of checkSqliteVersion. It is null until supportsMultiRowInsert first runs
     * and keeps that answer for the rest of the process.
     */
    private static Boolean multiRowInsertSupported = null;
    /**
     * Counts beginTransaction calls minus endTransactionCount calls. close waits and retries while
     * it is above zero, so an unpaired beginTransaction delays shutdown by several 250 ms rounds.
     */
    private int transactionCount;
    /**
     * Weak identity storage for media items. It is created only when entityCache is absent, so at
     * most one of the two holds media items at any time.
     */
    WeakLongSparseArray<MediaObject> mediaItemStorage;
    /**
     * Shared by every group class in getStorageFor and dumpUniquingStorage. The constructor leaves
     * it null, and each use checks for null first and skips the work.
     */
    WeakLongSparseArray<MediaObject> groupStorage;
    WeakLongSparseArray<MediaObject> participantStorage;
    /**
     * LRU cache of media items keyed by object id, up to 30000 entries. It is null when caching is
     * off, and every cache helper tests for that before touching it.
     */
    private LruCache<Long, MediaItem> entityCache;
    private HashMap<String, Constructor<?>> constructorCache;
    private SQLiteDatabase db;
    /**
     * Counts query calls for tickAndFlush. It runs from 0 to 10 and is then reset.
     */
    private int flushCounter;
    /**
     * Supplies table definitions, join paths, index and trigger statements, and the per-version
     * upgrade statements that the rest of the class turns into SQL.
     */
    private MediaDatabaseSchema schema;
    private String[] typeNames;

    public MediaLibraryDatabase(Context context) {
        // Opens medialibrary.db with the default cursor factory at schema version 15. When the
        // database is first opened, SQLiteOpenHelper compares the stored version with this number
        // and calls onCreate, onUpgrade or onDowngrade.
        super(context, "medialibrary.db", null, 15);
        constructorCache = new HashMap<String, Constructor<?>>();
        flushCounter = 0;
        schema = new MediaDatabaseSchema();
        typeNames = new String[]{Map.class.getName(), "boolean"};
        transactionCount = 0;

        // The cache is only built while the static flag is on. An instance created after
        // disableCache gets weak media item storage instead.
        if (useCache == true)
            entityCache = new LruCache<Long, MediaItem>(30000);

        if (entityCache == null)
            mediaItemStorage = new WeakLongSparseArray<MediaObject>();
        groupStorage = null;
        participantStorage = new WeakLongSparseArray<MediaObject>();
    }

    /**
     * Returns an extra where clause that restricts to rows without a parent when the query
     * asks for a NULL parent group persistent ids value, otherwise an empty string.
     */
    private String buildParentClause(MediaPropertyQuery q) {
        StringBuilder buffer = new StringBuilder();

        boolean isNULLPropertiesValue = false;
        // Only the type predicates are scanned. The first predicate with a null value on the
        // parent-group-ids property ends the scan, and null predicates on any other property are
        // ignored.
        for (MediaPropertyPredicate p : q.getTypePredicates()) {
            if (p.getValue() == null) {
                if (p.getProperty().equals(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS)) {
                    isNULLPropertiesValue = true;
                    break;
                }
            }
        }

        // buildSelectSql appends this after its regular WHERE terms, and only when those terms are
        // non-empty, so the leading AND always has a left side. PARENT is the alias buildSelectSql
        // gives the self-joined table.
        if (isNULLPropertiesValue) {
            buffer.append(" AND ");
            buffer.append("PARENT.");
            buffer.append(MediaDatabaseSchema.idProperty);
            buffer.append("  IS NULL ");
        }

        return buffer.toString();
    }

    private void evictEntity(long objectID, Class<?> entityClass) {
        // Removes one id from whichever identity store would hold it for this class: the LRU cache
        // for media items when caching is on, otherwise the class's weak storage. A class with no
        // storage is a no-op.
        if (isCacheable(entityClass, null) == true)
            removeFromCache(objectID, entityClass);
        else {
            WeakLongSparseArray<MediaObject> storage = getStorageFor(entityClass);
            if (storage != null)
                storage.remove(objectID);
        }
    }

    /**
     * Puts the entity in the cache if the cache is available and the entity is a media item.
     */
    private void putInCache(long id, Class<?> entityClass, MediaObject entity) {
        // The class is compared with ==, so a subclass of MediaItem is not cached here even when
        // caching is on.
        if (entityCache != null && entityClass == MediaItem.class) {
            entityCache.put(id, (MediaItem) entity);
        }
    }

    /**
     * Recomputes each ZMEDIAGROUP row's item count: its ZMEDIAGROUPENTRY rows plus the groups
     * whose parent persistent id equals its own persistent id. There is one UPDATE per group, all
     * inside one transaction. SQLite failures are logged and rethrown so the upgrade stops. The
     * finally block closes the cursor and ends the transaction, which rolls back unless
     * setTransactionSuccessful was reached.
     */
    private void migrateFromVersion1To2(SQLiteDatabase db) {
        RtLog2.error("RP-MediaLibrary", "migrateDataFromVersion1To2");

        Cursor cursor = null;

        try {
            db.beginTransaction();

            String sql = "select " + MediaDatabaseSchema.idProperty.getColumnName() + ", " + MediaEntity.PROPERTY_PERSISTENT_ID.getColumnName() + " from " + "ZMEDIAGROUP";

            cursor = db.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                int groupID = cursor.getInt(0);//there isonly 2 columns selected
                String persistentID = cursor.getString(1);

                // The group id is concatenated as an integer, and the persistent id is bound
                // through the ? argument. Example: group 7 with persistent id abc, 3 entry rows
                // and 2 groups naming abc as parent gets an item count of 5.
                sql = "UPDATE " + "ZMEDIAGROUP" + " SET " + MediaItemGroup.PROPERTY_ITEM_COUNT.getColumnName() + " = (Select( " +
                        "(Select count(*) from " + "ZMEDIAGROUPENTRY" + " WHERE " + "ZGROUP" + "=" + groupID + ") + " +
                        "(Select count(*) from " + "ZMEDIAGROUP" + " WHERE " + MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_ID + "=?" + "))) " +
                        "WHERE " + MediaDatabaseSchema.idProperty.getColumnName() + "=" + groupID;
                db.execSQL(sql, new Object[]{persistentID});
            }

            db.setTransactionSuccessful();

        } catch (SQLiteDiskIOException e) {
            RtLog2.errorWithCause("RP-MediaLibrary", "createTables failed IO" + e.getMessage(), e);
            throw e;
        } catch (SQLiteFullException e) {
            RtLog2.errorWithCause("RP-MediaLibrary", "createTables failed Full" + e.getMessage(), e);
            throw e;
        } catch (SQLiteException e) {
            RtLog2.errorWithCause("RP-MediaLibrary", "createTables failed sql" + e.getMessage(), e);
            throw e;
        } finally {
            if (cursor != null)
                cursor.close();
            db.endTransaction();
        }

        RtLog2.error("RP-MediaLibrary", "migrateDataFromVersion1To2 Completed");
    }

    private void addToUniquing(long id, Class<?> entityClass, MediaObject entity) {
        // Registers an entity under its id for identity lookups. Null entities and id 0 are
        // ignored. Media items go to the LRU cache when caching is on; other classes go to their
        // weak storage, and classes with no storage are not registered at all.
        if (entity != null && id != 0) {
            if (isCacheable(entityClass, entity) == true) {
                putInCache(id, entityClass, entity);
            } else {
                WeakLongSparseArray<MediaObject> storage = getStorageFor(entityClass);
                if (storage != null)
                    storage.put(id, entity);
            }
        }
    }

    /**
     * Opens a throwaway in-memory database, reads sqlite_version() and reports whether the library
     * is at least 3.7.11. That is the SQLite release that accepts several row tuples after one
     * VALUES keyword, the form the batched insert methods build. The in-memory database leaves no
     * file behind.
     */
    public static boolean checkSqliteVersion() {
        boolean result = false;
        String version = "";
        SQLiteDatabase dummyDb = null;
        Cursor cursor = null;

        try {
            dummyDb = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
            cursor = dummyDb.rawQuery("select sqlite_version() AS sqlite_version", null);

            // The query yields one row. The loop concatenates the first column of every row into
            // version, which IMPUtil.compareVersions then compares against the threshold.
            while (cursor.moveToNext()) {
                version += cursor.getString(0);
            }
        } catch (Exception e) {

        } finally {
            cursor.close();
            dummyDb.close();
        }

        if (IMPUtil.compareVersions(version, "3.7.11") >= 0)
            result = true;

        return result;
    }

    /**
     * Based on the entityClass removes all objects from the specific storage used to manage them
     *
     * @param entityClass
     */
    private void dumpUniquingStorage(Class<?> entityClass) {
        // Each branch compares the exact class with ==, so a subclass not listed here falls
        // through to the debug log and nothing is cleared.
        if (entityClass == MediaItem.class) {

            if (mediaItemStorage != null)
                mediaItemStorage.clear();

            if (entityCache != null) {
                RtLog2.info("RP-MediaLibrary", "Dumping cache");
                // The MediaItem branch is the only one that empties the LRU cache. The null-class
                // branch below clears the three weak storages but leaves cached media items in
                // place.
                entityCache.evictAll();
            }

        } else if (entityClass == MediaItemGroup.class) {

            // All four group classes clear the same shared groupStorage, because getStorageFor
            // maps every one of them to it.
            if (groupStorage != null)
                groupStorage.clear();

        } else if (entityClass == AlbumGroup.class) {

            if (groupStorage != null)
                groupStorage.clear();

        } else if (entityClass == EventGroup.class) {

            if (groupStorage != null)
                groupStorage.clear();

        } else if (entityClass == RealTimesGroup.class) {

            if (groupStorage != null)
                groupStorage.clear();

        } else if (entityClass == ShareParticipant.class) {

            if (participantStorage != null)
                participantStorage.clear();

        } else if (entityClass == null) {
            // Uniquing should be cleared

            if (mediaItemStorage != null)
                mediaItemStorage.clear();

            if (groupStorage != null)
                groupStorage.clear();

            if (participantStorage != null)
                participantStorage.clear();

        } else
            RtLog2.debug("RP-MediaLibrary", "Unhanled entityClass in dumpUniquingStorage: " + entityClass);
    }

    /**
     * Part of the version 4 to 5 upgrade. After the schema statements have run, it deletes every
     * ZMEDIAGROUP row in one transaction, and logs and rethrows SQLite failures so onUpgrade stops
     * with nothing deleted.
     */
    private void clearMediaGroupTable(SQLiteDatabase db) {
        RtLog2.error("RP-MediaLibrary", "migrateDataFromVersion4To5");

        try {
            db.beginTransaction();

            String sql = "DELETE FROM " + "ZMEDIAGROUP";

            db.execSQL(sql);

            db.setTransactionSuccessful();

        } catch (SQLiteDiskIOException e) {
            RtLog2.errorWithCause("RP-MediaLibrary", "createTables failed IO" + e.getMessage(), e);
            throw e;
        } catch (SQLiteFullException e) {
            RtLog2.errorWithCause("RP-MediaLibrary", "createTables failed Full" + e.getMessage(), e);
            throw e;
        } catch (SQLiteException e) {
            RtLog2.errorWithCause("RP-MediaLibrary", "createTables failed sql" + e.getMessage(), e);
            throw e;
        } finally {
            db.endTransaction();
        }
        RtLog2.error("RP-MediaLibrary", "migrateDataFromVersion4To5 Completed");
    }

    /**
     * Deletes the rows of a two-key link table that match whichever key values are non-zero; 0
     * means the column is not filtered. Passing 0 for both throws IllegalArgumentException instead
     * of deleting the whole table. Example: group 5 with child 0 builds ZGROUP = ? with argument
     * 5, which removes every entry of group 5.
     */
    private void deleteByKeys(String tableName, String key1, long keyValue1, String key2, long keyValue2) {
        String selection;
        String[] args;

        if (keyValue1 == 0 && keyValue2 != 0) { // column 1 empty
            selection = key2 + " = ?";
            args = new String[]{String.valueOf(keyValue2)};
        } else if (keyValue1 != 0 && keyValue2 != 0) { // both columns filled
            selection = key2 + " = ? AND " + key1 + " = ?";
            // key2 is written and bound first, so the order of args must follow the order of the
            // placeholders in the selection string.
            args = new String[]{String.valueOf(keyValue2), String.valueOf(keyValue1)};
        } else if (keyValue1 != 0 && keyValue2 == 0) { // column 2 empty
            selection = key1 + " = ?";
            args = new String[]{String.valueOf(keyValue1)};
        } else
            throw new IllegalArgumentException();

        try {
            // The delete runs in its own transaction. If the caller already opened one with
            // beginTransaction, this one nests inside it and commits only when the outer
            // transaction does.
            db.beginTransaction();
            db.delete(tableName, selection, args);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            RtLog2.error("RP-MediaLibrary", "delete failed sql" + e.getMessage());
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes one link row with CONFLICT_REPLACE. If the row collides with a unique or primary-key
     * constraint of the table, the old row is deleted and the new one inserted, so re-inserting a
     * link with a new position overwrites it. A null keyPosition leaves the position column out of
     * the insert.
     */
    private void insertLink(String tableName, String key1, long keyValue1, String key2, long keyValue2, String keyPosition, int position) {
        try {
            ContentValues values = new ContentValues(3);
            values.put(key1, keyValue1);
            values.put(key2, keyValue2);
            if (keyPosition != null)
                values.put(keyPosition, position);

            db.beginTransaction();
            db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only media items are served from the LRU cache. Any other class, or a disabled cache, gives
     * null, and getCachedEntity then falls back to weak storage only when caching is off.
     */
    private MediaObject getFromCache(long id, Class<?> entityClass) {

        MediaObject entity = null;

        if (entityCache != null && entityClass == MediaItem.class)
            entity = entityCache.get(id);

        return entity;
    }

    private void deleteWhere(String tableName, String key1, long keyValue1, String key2, long keyValue2, MediaPropertyPredicate p) {
        String selection;
        String[] args;

        // Only an equality predicate (comparison 0) is accepted. A null predicate or any other
        // comparison throws IllegalArgumentException before any SQL is built.
        boolean isPredicateExist = (p != null && p.getComparison() == 0);
        if (!isPredicateExist)
            throw new IllegalArgumentException();

        if (keyValue1 == 0 && keyValue2 != 0) { // column 1 empty
            selection = key2 + " = ? AND " + p.getProperty().getColumnName() + " = ?";
            // The predicate value goes through String.valueOf and is bound as text. A null value
            // therefore binds the four-character string null, not SQL NULL.
            args = new String[]{String.valueOf(keyValue2), String.valueOf(p.getValue())};
        } else if (keyValue1 != 0 && keyValue2 != 0) { // both columns filled
            selection = key2 + " = ? AND " + key1 + " = ? AND " + p.getProperty().getColumnName() + " = ?";
            args = new String[]{String.valueOf(keyValue2), String.valueOf(keyValue1), String.valueOf(p.getValue())};
        } else if (keyValue1 != 0 && keyValue2 == 0) { // column 2 empty
            selection = key1 + " = ? AND " + p.getProperty().getColumnName() + " = ?";
            args = new String[]{String.valueOf(keyValue1), String.valueOf(p.getValue())};
        } else
            throw new IllegalArgumentException();

        try {
            db.beginTransaction();
            db.delete(tableName, selection, args);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            RtLog2.error("RP-MediaLibrary", "delete failed sql" + e.getMessage());
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs a list of statements in one transaction, so a schema step is applied as a whole or
     * rolled back as a whole. A null list is accepted and does nothing. SQLite failures are logged
     * under the createTables wording and rethrown.
     */
    private void executeStatements(List<String> sql, SQLiteDatabase db) {
        if (sql == null) {
            return;
        }

        RtLog2.debug("RP-MediaLibrary", "executeSQLCommands");
        try {
            db.beginTransaction();

            for (String statement : sql) {
                db.execSQL(statement);
            }

            db.setTransactionSuccessful();

        } catch (SQLiteDiskIOException e) {
            RtLog2.errorWithCause("RP-MediaLibrary", "createTables failed IO" + e.getMessage(), e);
            throw e;
        } catch (SQLiteFullException e) {
            RtLog2.errorWithCause("RP-MediaLibrary", "createTables failed Full" + e.getMessage(), e);
            throw e;
        } catch (SQLiteException e) {
            RtLog2.errorWithCause("RP-MediaLibrary", "createTables failed sql" + e.getMessage(), e);
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns true if caching is enabled, the cache exists and the entity class is kept in the cache.
     */
    private boolean isCacheable(Class<?> entityClass, MediaObject entity) {
        return (useCache && entityCache != null && entityClass == MediaItem.class);
    }

    /**
     * Builds INSERT [OR onConflict] INTO table(all columns) VALUES(?,...), binds each value by its
     * column's type code, and returns the new rowid. executeInsert returns -1 when no row was
     * inserted without raising an exception.
     */
    private long insertRow(@NonNull NamedTable table, long objectID, PropertyMap values, String onConflict) {
        long rowId = -1;

        // acquireReference keeps the connection from being fully released while the statement is
        // compiled and run. The matching releaseReference in finally runs even when binding
        // throws.
        db.acquireReference();
        try {
            StringBuilder sql = new StringBuilder(1024);
            sql.append("INSERT");
            if (onConflict != null) {
                sql.append(" OR ");
                sql.append(onConflict);
            }
            sql.append(" INTO ");
            sql.append(table.name);
            sql.append('(');

            // column names
            final MediaPropertyKey[] keys = table.columns;
            final int len = keys.length;
            for (int columnNdx = 0; columnNdx < len; ++columnNdx) {
                sql.append(keys[columnNdx].name);
                if (columnNdx < len - 1) {
                    sql.append(", ");
                }
            }

            // one placeholder per column
            sql.append(") VALUES (");
            for (int columnNdx = 0; columnNdx < len; ++columnNdx) {
                sql.append((columnNdx > 0) ? ",?" : "?");
            }
            sql.append(")");

            // prepare the statement.
            SQLiteStatement stmt = db.compileStatement(sql.toString());

            // bind (1 based).
            for (int bindNdx = 1; bindNdx <= len; ++bindNdx) {
                final MediaPropertyKey c = keys[bindNdx - 1];
                Object k = values.get(c.property);

                // The default column is bound to objectID only when the id is non-zero. An unbound
                // placeholder is NULL in SQLite, which an INTEGER PRIMARY KEY column turns into a
                // newly assigned rowid.
                if (c.isDefault) {
                    if (objectID != 0L)
                        stmt.bindLong(bindNdx, objectID);
                } else {
                    if (k != null) {
                        // Each cast must match the Java type stored in the map for that column's
                        // code. For example, code 1 expects an Integer, and a Long stored there
                        // throws ClassCastException out of this method.
                        switch (c.position) {
                            case 0: // string
                                stmt.bindString(bindNdx, (String) k);
                                break;
                            case 1: // integer
                                stmt.bindLong(bindNdx, (Integer) k);
                                break;
                            case 2: // long
                                stmt.bindLong(bindNdx, (Long) k);
                                break;
                            case 3: // double
                                stmt.bindDouble(bindNdx, (Double) k);
                                break;
                            case 4: // float
                                stmt.bindDouble(bindNdx, (Float) k);
                                break;
                            case 5: // URL
                                stmt.bindString(bindNdx, ((URL) k).getSpec());
                                break;
                            case 6: // date
                                // Dates are stored as milliseconds since the epoch, the same form
                                // toSqlValue writes when comparing dates in query conditions.
                                stmt.bindLong(bindNdx, ((Date) k).getTime());
                                break;
                            case 7: // blob
                                stmt.bindBlob(bindNdx, (byte[]) k);
                                break;
                            default:
                                throw new IllegalArgumentException("P -> SQL failed: <" + c.property + ", " + k.getClass().getName());
                        }
                    } else {
                        // A missing or null value is bound as SQL NULL. With OR REPLACE the whole
                        // row is rewritten, so properties absent from the map end up NULL rather
                        // than keeping their old values.
                        stmt.bindNull(bindNdx);
                    }
                }
            }

            // execute the statemnet
            try {
                rowId = stmt.executeInsert();
            } finally {
                stmt.close();
            }
        } finally {
            db.releaseReference();
        }

        return rowId;
    }

    /**
     * Every eleventh call compacts the uniquing storages.
     */
    private void tickAndFlush() {
        // Trace: over the first ten calls the counter climbs from 0 to 10 without compacting. The
        // eleventh call finds 10, resets the counter to 0 and compacts each storage that exists.
        if (flushCounter < 10)
            flushCounter++;
        else {
            flushCounter = 0;

            if (mediaItemStorage != null)
                mediaItemStorage.maybeCompact();
            if (groupStorage != null)
                groupStorage.maybeCompact();
            if (participantStorage != null)
                participantStorage.maybeCompact();
        }
    }

    public static boolean supportsMultiRowInsert() {
        // The probe runs on the first call only, and later calls return the stored answer.
        // insertEntries and insertGroupToGroupRows use it to choose between batched and per-row
        // SQL.
        if (multiRowInsertSupported == null) {
            multiRowInsertSupported = checkSqliteVersion();
            RtLog2.debug("JANEDOE", "USE_MULTIPLE_ROWS_INSERT null " + multiRowInsertSupported);
        }
        return multiRowInsertSupported;
    }

    /**
     * Used by the version 9 to 10 upgrade. A single correlated UPDATE sets every group's item
     * count to its ZMEDIAGROUPENTRY rows plus the ZMEDIAGROUPTOGROUP rows naming it as parent.
     * Example: a group with 4 entries and 1 child group gets 5. It runs in its own transaction,
     * and SQLite failures are logged and rethrown.
     */
    private void recalcItemCounts(SQLiteDatabase db) {
        RtLog2.error("RP-MediaLibrary", "migrateDataFromVersion4To5");

        try {
            db.beginTransaction();

            String sql = "UPDATE " + "ZMEDIAGROUP" + "  SET " + MediaItemGroup.PROPERTY_ITEM_COUNT.getColumnName() + " = " +
                    "(SELECT COUNT(*) FROM " + "ZMEDIAGROUPENTRY" + " WHERE " + "ZGROUP" + " = " + "ZMEDIAGROUP" + "." + MediaObject.COLUMN_PRIMARY_KEY.getColumnName() + " ) " +
                    " +  " +
                    "(SELECT COUNT(*)" +
                    "FROM " + "ZMEDIAGROUPTOGROUP" + " WHERE " +
                    " " + "ZMEDIAGROUPTOGROUP" + "." + "ZPARENTGROUP" + " = " + "ZMEDIAGROUP" + "." + MediaObject.COLUMN_PRIMARY_KEY.getColumnName() + " )";
            db.execSQL(sql);

            db.setTransactionSuccessful();

        } catch (SQLiteDiskIOException e) {
            RtLog2.errorWithCause("RP-MediaLibrary", "createTables failed IO" + e.getMessage(), e);
            throw e;
        } catch (SQLiteFullException e) {
            RtLog2.errorWithCause("RP-MediaLibrary", "createTables failed Full" + e.getMessage(), e);
            throw e;
        } catch (SQLiteException e) {
            RtLog2.errorWithCause("RP-MediaLibrary", "createTables failed sql" + e.getMessage(), e);
            throw e;
        } finally {
            db.endTransaction();
        }

        RtLog2.error("RP-MediaLibrary", "migrateDataFromVersion4To5 Completed");
    }

    /**
     * Resolves an abstract or family class to a concrete one from a type code in the row values,
     * builds the model through MediaPropertySql.createModel, and registers it for identity
     * lookups. Any exception is logged and swallowed, so the caller gets null. If only
     * registration fails, the entity is still returned but is not stored.
     */
    private MediaObject createEntity(Class<?> entityClass, long objectID, boolean isNew, PropertyMap values, PropertySet propertySet) {
        MediaObject entity = null;

        try {
            // determine the concrete class
            if (MediaItemGroup.class == entityClass) { // abstract type
                entityClass = AlbumGroup.class;

                Object v = values.get(MediaItemGroup.PROPERTY_GROUP_TYPE);
                if (v instanceof Integer) {
                    switch (((Integer) v)) {
                        case 2:
                            entityClass = AlbumGroup.class;
                            break;
                        case 4:
                            entityClass = EventGroup.class;
                            break;
                        case 8:
                            entityClass = RealTimesGroup.class;
                            break;
                        case 16:
                            entityClass = PhotoCollage.class;
                            break;
                        case 32:
                            entityClass = StickeredPhoto.class;
                            break;
                        default:
                            entityClass = AlbumGroup.class;
                            break;
                    }
                }
            } else if (ShareFromEvent.class == entityClass) {
                // Share-from events default to the group variant, and only event type 2 selects
                // the participant variant. The share-to branch below follows the same rule.
                entityClass = ShareFromGroupEvent.class;

                Object v = values.get(ShareEvent.PROPERTY_EVENT_TYPE);
                if (v instanceof Integer) {
                    switch (((Integer) v)) {
                        case 2:
                            entityClass = ShareFromParticipantEvent.class;
                            break;
                    }
                }
            } else if (ShareToEvent.class == entityClass) {
                entityClass = ShareToGroupEvent.class;

                Object v = values.get(ShareEvent.PROPERTY_EVENT_TYPE);
                if (v instanceof Integer) {
                    switch (((Integer) v)) {
                        case 2:
                            entityClass = ShareToParticipantEvent.class;
                            break;
                    }
                }
            } else if (Notification.class == entityClass) {
                // Notification type 1 keeps LibraryNotification and type 2 selects
                // MediaLibraryNotification2. Types 4, 8 and 16 select MediaNotification. Any other
                // Integer is logged and falls back to LibraryNotification, and a missing or
                // non-Integer value keeps it silently.
                entityClass = LibraryNotification.class;

                Object v = values.get(Notification.notificationType);
                if (v instanceof Integer) {
                    switch (((Integer) v)) {
                        case 1:
                            break;
                        case 2:
                            entityClass = MediaLibraryNotification2.class;
                            break;
                        case 4:
                        case 8:
                        case 16:
                            entityClass = MediaNotification.class;
                            break;
                        default:
                            RtLog2.error("RP-MediaLibrary", "Unhandled Notification type, defaulting to like, notificationType = " + ((Integer) v));
                            entityClass = LibraryNotification.class;
                            break;
                    }
                }
            }

            // create the entity and cache it
            entity = MediaPropertySql.createModel(entityClass, objectID, isNew, values, propertySet);

            try {
                // Registration uses the resolved class. An AlbumGroup goes to groupStorage, while
                // classes that getStorageFor does not list, such as PhotoCollage, get no storage
                // and so are never found by getCachedEntity.
                addToUniquing(objectID, entityClass, entity);
            } catch (Exception e) {
                RtLog2.errorWithCause("RP-MediaLibrary", "Failed to addNewMediaEntityToUniquingStorage for ." + entityClass + entity, e);
            }
        } catch (Exception e) {
            RtLog2.errorWithCause("RP-MediaLibrary", "createMediaEntityFromCursor failed.", e);
        }

        // done
        return entity;
    }

    /**
     * Returns the limit for the given select type
     *
     * @param query {@link MediaPropertyQuery}
     * @param type  a query option type from {@code 1} to {@code 7}; other values are rejected
     * @return the limit or {@code null} if no limit or valid limit set.
     */
    private String getLimitClause(MediaPropertyQuery query, int type) {
        String clause = null;

        if (query != null) {
            boolean clauseType = false;
            switch (type) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    clauseType = true;
                    break;
            }

            if (clauseType) {
                int limit = query.getLimit(type);
                // A limit of 0 or less, or Integer.MAX_VALUE, counts as no limit and yields null,
                // so no LIMIT is applied. Example: a getLimit(5) of 20 returns the string 20.
                if (limit > 0 && limit != Integer.MAX_VALUE)
                    clause = Integer.toString(limit);
            } else {
                // something is wrong
                RtLog2.error("RP-MediaLibrary", "getLimitClause invalid argument passed");
            }
        }

        return clause;
    }

    /**
     * Returns the limit a query needs, if any.
     *
     * @param query
     * @return the limit or {@code null} if no limit or valid limit set.
     */
    private String getDefaultLimitClause(MediaPropertyQuery query) {
        // Option type 0 is the query's own limit, used for the LIMIT of the main SELECT. Unlike
        // getLimitClause, this method needs a non-null query.
        int limit = query.getLimit(0);
        return (limit > 0 && limit != Integer.MAX_VALUE) ? Integer.toString(limit) : null;
    }

    /**
     * Retrieves the order defaulting to {@link MediaPropertyQuery#getType()}
     */
    private String getOrderClause(MediaPropertyQuery query, String tableName) {
        // A null query uses option type 0; otherwise the query's own type selects which sort list
        // is used.
        int type = query != null ? query.getType() : 0;
        return buildOrderClause(query, tableName, type);
    }

    /**
     * Joins each non-null sort descriptor as column COLLATE LOCALIZED ASC or DESC, prefixed with
     * its key class's table name when one is set. LOCALIZED is the Android SQLite collation that
     * orders text by the current locale. Returns null when the query or its sort list is null, and
     * an empty string for an empty list.
     */
    private String buildOrderClause(MediaPropertyQuery p, String tableName, int queryOptionType) {
        StringBuilder buffer = null;
        List<SortDescriptor> sorters = (p != null) ? p.getSortOrders(queryOptionType) : null;

        if (sorters != null) {
            buffer = new StringBuilder();

            for (SortDescriptor s : sorters) {
                if (s != null) {
                    MediaProperty key = s.getSortKey();
                    String column = key != null ? key.getColumnName() : null;
                    boolean ascending = s.isAscending();

                    // Every written term ends in a collation suffix several characters long, so
                    // length above 1 means a term already exists. Example: descriptors A ascending
                    // and B descending give A COLLATE LOCALIZED ASC  , B COLLATE LOCALIZED DESC.
                    if (buffer.length() > 1) {
                        buffer.append(" , "); // separator
                    }

                    Class<?> keyCls = s.getKeyClass();
                    if (keyCls != null) {
                        buffer.append(schema.getTableForClass(keyCls).name);
                        buffer.append('.');
                        buffer.append(column);
                    } else {
                        buffer.append(column);
                    }

                    if (ascending == true) {
                        buffer.append(" COLLATE LOCALIZED ASC ");
                    } else {
                        buffer.append(" COLLATE LOCALIZED DESC ");
                    }
                }
            }
        }

        return (buffer != null) ? buffer.toString() : null;
    }

    private String getOrderClauseForType(MediaPropertyQuery query, int queryOptionType) {
        return buildOrderClause(query, null, queryOptionType);
    }

    /**
     * Turns a predicate value into an inline SQL literal. Dates become epoch milliseconds and
     * numbers print as they are. Everything else is quoted by DatabaseUtils.sqlEscapeString, which
     * doubles single quotes, so it's becomes 'it''s' and a null value becomes the quoted text
     * 'null'.
     */
    private String toSqlValue(Object value) {
        if (value instanceof Date)
            return Long.toString(((Date) value).getTime());
        else if (value instanceof Number)
            return String.valueOf(value);
        else
            return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * With a table name, a column that the schema maps to a join path for this query type is
     * redirected to the joined table's column, or to the PARENT alias when the path leads back
     * into the same table. Other columns get the main table prefix. With a null table name the
     * column is returned unchanged, which single-table UPDATE and DELETE callers rely on.
     */
    private String qualifyColumn(String column, int queryType, String tableName) {
        if (tableName != null) {
            JoinPath beforeUpdate = schema.getUpdate(queryType, column);
            if (beforeUpdate != null) {
                final String updateTable = (beforeUpdate.targetTable.name.equals(beforeUpdate.sourceTable.name) == false) ? beforeUpdate.targetTable.name : "PARENT";
                column = updateTable + "." + beforeUpdate.column;
            } else {
                column = tableName + "." + column;
            }
        }
        return column;
    }

    /**
     * ANDs one condition per type predicate. An empty predicate list gives an empty string, which
     * callers treat as no WHERE. Columns are qualified only when tableName is non-null, which
     * buildSelectSql passes when it has added joins.
     */
    private String buildWhereClause(MediaPropertyQuery query, String tableName) {
        StringBuilder buffer = new StringBuilder();

        final int type = query.getType();

        boolean first = true;
        for (MediaPropertyPredicate predicate : query.getTypePredicates()) {
            if (first == false) {
                buffer.append(" AND ");
            } else {
                first = false;
            }

            buffer.append(buildCondition(predicate, type, tableName));
        }

        return buffer.toString();
    }


    /**
     * Emits CREATE TABLE IF NOT EXISTS name(column type, ...) from the table's keys. A non-empty
     * caption is appended after a comma as one more clause inside the parentheses. IF NOT EXISTS
     * means running it against an existing table changes nothing.
     */
    public static String createTableSql(NamedTable table) {
        MediaPropertyKey[] keys = table.columns;
        StringBuffer buffer = new StringBuffer();
        buffer.append(" CREATE TABLE IF NOT EXISTS " + table.name + "(");
        for (int i = 0; i < keys.length; i++) {
            buffer.append(keys[i].name);
            buffer.append(" ");
            buffer.append(keys[i].value);

            if (i < keys.length - 1) {
                buffer.append(",");
            }
        }

        if (table.caption != null && table.caption.length() > 0) {
            buffer.append(", ");
            buffer.append(table.caption);
        }

        buffer.append(")");
        return buffer.toString();
    }

    /**
     * Renders one predicate as SQL text with its value inlined as a literal rather than bound, so
     * escaping comes from toSqlValue or DatabaseUtils. Each result ends with a space, and a
     * comparison code not listed below yields only that space.
     */
    private String buildCondition(MediaPropertyPredicate predicate, int queryType, String tableName) {
        String column = predicate.getProperty().getColumnName();
        Object value = predicate.getValue();
        int comparison = predicate.getComparison();
        column = qualifyColumn(column, queryType, tableName);

        StringBuilder buffer = new StringBuilder();
        switch (comparison) {
            case 0: { // equal to
                buffer.append(column);
                if (value != null) {
                    buffer.append(" = ");
                    buffer.append(toSqlValue(value));
                } else
                    buffer.append(" IS NULL");
            }
            break;
            // Comparisons 1 and 2 let NULL columns match, because in SQL both col = v and col != v
            // are unknown for NULL. Example: value 3 with comparison 2 gives (col != 3 OR col IS
            // NULL).
            case 1: { // equal to or null
                if (value != null) {
                    buffer.append('(');

                    buffer.append(column);
                    buffer.append(" = ");
                    buffer.append(toSqlValue(value));

                    buffer.append(" OR ");

                    buffer.append(column);
                    buffer.append(" IS NULL");

                    buffer.append(')');
                } else {
                    buffer.append(column);
                    buffer.append(" IS NULL");
                }
            }
            break;
            case 2: { // not equal to
                if (value != null) {
                    buffer.append('(');

                    buffer.append(column);
                    buffer.append(" != ");
                    buffer.append(toSqlValue(value));

                    buffer.append(" OR ");

                    buffer.append(column);
                    buffer.append(" IS NULL");

                    buffer.append(')');
                } else {
                    buffer.append(column);
                    buffer.append(" IS NOT NULL");
                }
            }
            break;
            // The wildcards wrap the raw value before it is quoted. Example: value cat gives col
            // LIKE '%cat%', and SQLite's default LIKE ignores case for ASCII letters.
            case 3: { // contains
                buffer.append(column);
                buffer.append(" LIKE ");
                buffer.append(DatabaseUtils.sqlEscapeString("%" + value + "%"));
            }
            break;
            case 4: { // begins with
                buffer.append(column);
                buffer.append(" LIKE ");
                buffer.append(DatabaseUtils.sqlEscapeString(value + "%"));
            }
            break;
            // Comparisons 5 to 7 expect an Iterable value, and an empty one throws
            // InvalidParameterException. Strings are quoted, numbers printed, null items written
            // as null, and other types fall back to toString. Example: [1, 2] with comparison 7
            // gives ((col IN (1,2)) OR (col IS NULL )).
            case 5: // in set
            case 6: // not in set
            case 7: { // in set or null
                boolean allowNull = (comparison == 7);
                if (allowNull == true) {
                    buffer.append("((");
                    buffer.append(column);
                } else
                    buffer.append(column);

                if (comparison == 6) {
                    buffer.append(" NOT ");
                }
                buffer.append(" IN (");

                boolean first = true;
                @SuppressWarnings("unchecked")
                Iterable<Object> items = (Iterable<Object>) value;
                Iterator<Object> it = items.iterator();
                if (!it.hasNext())
                    throw new InvalidParameterException("ML: the in statement needs to to contain values");

                while (it.hasNext()) {
                    if (!first)
                        buffer.append(',');
                    else
                        first = false;

                    Object item = it.next();
                    if (item instanceof String) {
                        String itemString = (String) item;
                        buffer.append(DatabaseUtils.sqlEscapeString(itemString));
                    } else if (item instanceof Number) {
                        buffer.append(item.toString());
                    } else if (item == null) {
                        buffer.append("null");
                        RtLog2.error("RP-MediaLibrary", "null object passed in to the IN selection, using null!");
                    } else {
                        buffer.append(item.toString());
                        RtLog2.error("RP-MediaLibrary", "Unsupported type: " + item.getClass().getName() + " that needs to be implemented, just using to String for now");
                    }
                }
                buffer.append(')');

                if (allowNull == true) {
                    buffer.append(")");
                    buffer.append(" OR ");
                    buffer.append("(");

                    buffer.append(column);
                    buffer.append(" IS NULL ");
                    buffer.append(")");
                    buffer.append(")");
                }
            }
            break;
            // Bit tests append the value unescaped, so it must be a number. Example: value 4 with
            // comparison 8 gives col & 4 !=0, true when that bit is set; comparison 10 uses
            // SQLite's == equality form.
            case 8: { // bitwise set
                buffer.append(column);
                buffer.append(" & ");
                buffer.append(value);
                buffer.append(" !=0");
            }
            break;
            case 9: { // bitwise set or null
                buffer.append("((");
                buffer.append(column);
                buffer.append(" & ");
                buffer.append(value);
                buffer.append(" !=0) OR (");
                buffer.append(column);
                buffer.append(" IS NULL ))");
            }
            break;
            case 10: { // bitwise not set or null
                buffer.append("( ");
                buffer.append(column);
                buffer.append(" & ");
                buffer.append(value);
                buffer.append(" ==0  OR ");
                buffer.append(column);
                buffer.append(" IS NULL )");
            }
            break;
            // Comparisons 11 to 14 put the value on the left, so 11 means value > column, that is,
            // the column is below the value. Example: a Date of 1000 ms with 11 gives 1000 > col,
            // which matches rows dated earlier.
            case 11: {
                buffer.append(toSqlValue(value));
                buffer.append(" > ");
                buffer.append(column);
            }
            break;
            case 12: {
                buffer.append(toSqlValue(value));
                buffer.append(" >= ");
                buffer.append(column);
            }
            break;
            case 13: {
                buffer.append(toSqlValue(value));
                buffer.append(" < ");
                buffer.append(column);
            }
            break;
            case 14: {
                buffer.append(toSqlValue(value));
                buffer.append(" <= ");
                buffer.append(column);
            }
            break;
        }

        buffer.append(' ');
        return buffer.toString();
    }

    private void removeFromCache(long id, Class<?> entityClass) {
        // Counterpart of putInCache, with the same exact-class test, so it only ever removes media
        // items.
        if (entityCache != null && entityClass == MediaItem.class)
            entityCache.remove(id);
    }

    /**
     * Reads the ids in column {@code keyToDetermineClass} of the rows of {@code table} whose
     * {@code match} column equals {@code matchWith} (and, if given, whose {@code pty} column equals
     * {@code variant}), then loads the entities of {@code objectClass} with those ids.
     */
    private List<MediaObject> queryEntities(String table, String match, long matchWith, String keyToDetermineClass, Class<?> objectClass, MediaProperty pty, Object variant, String order, String limit) {
        String whereClause;
        String[] whereArgs;

        if (pty != null) {
            whereClause = match + " = ? AND " + pty.getColumnName() + " = ?";
            whereArgs = new String[]{String.valueOf(matchWith), String.valueOf(variant)};
        } else {
            whereClause = match + " = ?";
            whereArgs = new String[]{String.valueOf(matchWith)};
        }

        // Every column of the matching link rows is fetched, unordered, only to read one id
        // column. Sorting is applied later, by loadEntitiesByIds, to the entities themselves.
        Cursor cursor = db.query(table, null, whereClause, whereArgs, null, null, null);

        ArrayList<Long> objectIds = new ArrayList<Long>();
        try {
            cursor.moveToFirst();
            int i = 0;
            int maxItems = Integer.MAX_VALUE;
            // A limit that does not parse as an integer is ignored, and all matching ids are
            // collected.
            try {
                if (limit != null)
                    maxItems = Integer.valueOf(limit);
            } catch (Exception e) {

            }

            // Example: limit 2 with five matching link rows collects the first two ids in cursor
            // order. Those two are then loaded and sorted, not the first two of the sorted set.
            while (cursor.isAfterLast() == false && i < maxItems) {
                long objectId = cursor.getLong(cursor.getColumnIndex(keyToDetermineClass));
                objectIds.add(objectId);
                i++;
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }

        return loadEntitiesByIds(objectIds, objectClass, order, limit);
    }

    private List<MediaObject> queryEntitiesSimple(String table, String match, long matchWith, String keyToDetermineClass, Class<?> objectClass, String order, String limit) {

        // Same lookup without the extra column filter.
        return queryEntities(table, match, matchWith, keyToDetermineClass, objectClass, null, null, order, limit);
    }

    /**
     * Returns the given columns that are missing from the table
     *
     * @param tableName
     * @param columns
     * @param db
     * @return List of columns not found in the table
     */
    static List<String> checkColumnsPresence(String tableName, List<String> columns, SQLiteDatabase db) {

        List<String> columnsFound = new ArrayList<String>(columns);
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            if (cursor != null) {
                int nameColumn = cursor.getColumnIndex("name");
                while (nameColumn != -1 && cursor.moveToNext()) {
                    String columnName = cursor.getString(nameColumn);

                    if (columnName != null) {
                        int index = columnsFound.indexOf(columnName);
                        if (index >= 0) {
                            RtLog2.debug("RP-MediaLibrary", "checkSchemaForColumnsPresence found column: " + columnName);
                            columnsFound.remove(index);
                        }
                    }
                }
            }
        } catch (SQLiteDiskIOException e) {
            RtLog2.errorWithCause("RP-MediaLibrary", "createTables failed IO" + e.getMessage(), e);
            throw e;
        } catch (SQLiteFullException e) {
            RtLog2.errorWithCause("RP-MediaLibrary", "createTables failed Full" + e.getMessage(), e);
            throw e;
        } catch (SQLiteException e) {
            RtLog2.errorWithCause("RP-MediaLibrary", "createTables failed sql" + e.getMessage(), e);
            throw e;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return columnsFound;
    }

    /**
     * Picks the weak storage by exact class. Any class not listed, including the other group
     * subclasses createEntity can build, gets null, and callers then skip storage entirely.
     */
    private WeakLongSparseArray<MediaObject> getStorageFor(Class<?> entityClass) {
        WeakLongSparseArray<MediaObject> storage = null;

        if (entityClass == MediaItem.class)
            storage = mediaItemStorage;
        else if (entityClass == MediaItemGroup.class)
            storage = groupStorage;
        else if (entityClass == AlbumGroup.class)
            storage = groupStorage;
        else if (entityClass == EventGroup.class)
            storage = groupStorage;
        else if (entityClass == RealTimesGroup.class)
            storage = groupStorage;
        else if (entityClass == ShareParticipant.class)
            storage = participantStorage;

        return storage;
    }

    void dumpStorageByType(int type) {
        // Maps the query type number to the storage to clear: 0 media items, 1 groups, 2
        // participants. Any other type is only logged.
        switch (type) {
            case 0:
                dumpUniquingStorage(MediaItem.class);
                break;
            case 1:
                dumpUniquingStorage(MediaItemGroup.class);
                break;
            case 2:
                dumpUniquingStorage(ShareParticipant.class);
                break;
            default:
                RtLog2.debug("RP-MediaLibrary", "Unhanled queryType in dumpUniquingStorage: " + type);
                break;
        }
    }

    /**
     * Fallback for SQLite without multi-row VALUES. It takes a flat list of group and item pairs
     * and runs one INSERT per pair with index 0, all inside one transaction. Pairs whose group id
     * is 0 are skipped, and a list with fewer than two values does nothing.
     */
    public void insertEntriesSingleRows(List<Long> values) {

        final int addGroupCount = values.size();//the list is group to child,child

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append("ZMEDIAGROUPENTRY");
        sql.append(" (");
        sql.append("ZGROUP");
        sql.append(", ");
        sql.append("ZITEM");
        sql.append(", ");
        sql.append("ZINDEX");
        sql.append(") ");
        sql.append(" VALUES ");
        // Marks the end of the fixed prefix, so the buffer can be cut back to it after each
        // statement.
        int index = sql.length();

        if (addGroupCount < 2) {
            return;
        }
        try {
            db.beginTransaction();

            int i = 0;

            while (i < addGroupCount) {

                if (values.get(i) == 0) {
                    i += 2;
                    continue;
                }
                // The list must have even length, because an odd trailing value makes get(i + 1)
                // throw IndexOutOfBoundsException after earlier pairs have run, and the
                // transaction then rolls them back.
                sql.append("(" + values.get(i) + "," + values.get(i + 1) + ",0)");  //values are in pairs
                i += 2;

                RtLog2.verbose("RP-MediaLibrary", "insertMediaGroupEntriesWithSingleRow " + sql.toString());
                db.execSQL(sql.toString());
                sql.setLength(index);
            }

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Ends the current transaction level and decrements the counter that close waits on. It
     * commits only if setTransactionSuccessful was called for this level. An exception from
     * endTransaction is swallowed and the counter still drops, so each beginTransaction needs
     * exactly one matching call.
     */
    public void endTransactionCount() {
        try {
            db.endTransaction();
        } catch (Exception e) {
        }
        transactionCount--;

        RtLog2.verbose("RP-MediaLibrary", "endTransaction count = " + transactionCount);
    }

    public void deleteMediaGroupEntry(long group, long child) {
        // Either id may be 0, which deletes every entry of a group or every membership of an item.
        // deleteByKeys throws when both are 0.
        deleteByKeys("ZMEDIAGROUPENTRY", "ZGROUP", group, "ZITEM", child);

    }

    public void deleteEntityById(long objctId) {
        String objctIdStr = String.valueOf(objctId);
        // Runs whatever statement schema.buildItemCountUpdate builds for this id, passed as text.
        // It has no transaction of its own, so it joins the caller's transaction if one is open.
        String sql = schema.buildItemCountUpdate(objctIdStr);
        db.execSQL(sql);
    }

    public void insertMediaGroupEntry(long group, long item, int index) {
        // Links an item to a group at a position, replacing an existing link that clashes on a
        // constraint.
        insertLink("ZMEDIAGROUPENTRY", "ZGROUP", group,
                "ZITEM", item,
                "ZINDEX", index);

    }

    public void insertMediaGroupToGroup(long group, long child, int index) {
        // The parent goes in ZPARENTGROUP and the child in ZGROUP, the same columns that
        // recalcItemCounts counts and getChildGroups reads.
        insertLink("ZMEDIAGROUPTOGROUP", "ZPARENTGROUP", group,
                "ZGROUP", child,
                "ZINDEX", index);
    }

    /**
     * Runs two lookups on the share-to link table for rows whose second column matches objectId:
     * media items sorted by option 0, then groups sorted by option 1, with items first. Limit
     * option 1 applies to each lookup separately, so the combined list can hold up to twice the
     * limit.
     */
    public List<MediaObject> getSharedToEventEntities(long objectId, MediaPropertyQuery mediaQuery) {
        List<MediaObject> objects = null;
        String itemOrder = getOrderClauseForType(mediaQuery, 0);
        String groupOrder = getOrderClauseForType(mediaQuery, 1);
        String limit = getLimitClause(mediaQuery, 1);

        objects = queryEntitiesSimple("ZSHARETOEVENTSV3", MediaDatabaseSchema.shareToEventsSecondColumn, objectId, MediaDatabaseSchema.shareToEventsFirstColumn, MediaItem.class, itemOrder, limit);
        objects.addAll(queryEntitiesSimple("ZSHARETOEVENTSV3", MediaDatabaseSchema.shareToEventsSecondColumn, objectId, MediaDatabaseSchema.shareToEventsFirstColumn, MediaItemGroup.class, groupOrder, limit));

        return objects;
    }

    public void deleteShareFromEvent(long group, long item, MediaPropertyPredicate p) {
        // The predicate must be an equality; the key rules are those of deleteWhere.
        deleteWhere("ZSHAREFROMEVENTSV3", MediaDatabaseSchema.shareFromEventsFirstColumn, group, MediaDatabaseSchema.shareFromEventsSecondColumn, item, p);

    }

    public void deleteShareToEvent(long group, long item, MediaPropertyPredicate p) {
        deleteWhere("ZSHARETOEVENTSV3", MediaDatabaseSchema.shareToEventsFirstColumn, group, MediaDatabaseSchema.shareToEventsSecondColumn, item, p);

    }

    public void insertGroupToGroupRows(List<Long> values) {
        // Uses batched multi-row INSERTs when the SQLite probe allows them, otherwise one
        // statement per pair inside a single transaction.
        if (supportsMultiRowInsert()) {
            insertGroupToGroupRowsBatch(values);
        } else {
            insertGroupToGroupSingleRows(values);
        }
    }

    /**
     * Builds one UPDATE for the query's table from the operations and the unqualified predicates.
     * objectID 0 keeps the id column out of the SET list. With no predicates, every row of the
     * table is updated.
     */
    public void updateRows(MediaPropertyQuery query, List<UpdateOperation> updates) {
        NamedTable table = schema.getTable(query.getType());

        String set = buildUpdateSet(updates, 0, table, false);
        String where = buildWhereClause(query, null);

        String sql = null;
        if (where != null && where.isEmpty() == false) {
            sql = "UPDATE " + table.name + " SET " + set + " WHERE " + where;
        } else {
            sql = "UPDATE " + table.name + " SET " + set;
        }

        RtLog2.verbose("RP-MediaLibrary", "update query -- " + sql);

        try {
            db.beginTransaction();
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs one statement in its own transaction, nested when the caller holds one. The chunked
     * batch methods call it once per chunk, so without an outer transaction, chunks that ran
     * before a failure stay committed.
     */
    public void executeSql(String sql) {
        try {
            db.beginTransaction();
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes all entries of the listed groups with WHERE (ZGROUP=a)OR(ZGROUP=b), starting a new
     * statement every 1000 ids to bound the SQL length; an empty list runs nothing. Despite its
     * name, first becomes true once a term is written, and it then selects the OR separator and
     * signals a pending tail. Example: [3, 9] gives DELETE FROM ZMEDIAGROUPENTRY WHERE
     * (ZGROUP=3)OR(ZGROUP=9).
     */
    public void deleteMediaGroupEntries(List<Long> values) {
        final int addGroupCount = values.size();//the list is groups only
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ");
        sql.append("ZMEDIAGROUPENTRY");
        sql.append(" WHERE ");
        boolean first = false;
        int i = 0;

        while (i < addGroupCount) {
            sql.append(first ? "OR(" : "(");
            sql.append("ZGROUP");
            sql.append("=");
            sql.append(values.get(i));
            sql.append(")");
            i++;
            first = true;
            if (i % 1000 == 0) {
                executeSql(sql.toString());
                sql.setLength(0);
                sql.append("DELETE FROM ");
                sql.append("ZMEDIAGROUPENTRY");
                sql.append(" WHERE ");
                first = false;
            }
        }

        if (first)
            executeSql(sql.toString());
    }

    /**
     * Finds participants of share-to rows with event type 2, read from the second column, sorted
     * by option 2 and limited by option 3. getSharedToEventParticipantsSimple does the same for
     * event type 1.
     */
    public List<MediaObject> getShareToEventParticipants(long objectId, MediaPropertyQuery mediaQuery) {
        List<MediaObject> objects = null;
        String order = getOrderClauseForType(mediaQuery, 2);
        String limit = getLimitClause(mediaQuery, 3);

        objects = queryEntities("ZSHARETOEVENTSV3", MediaDatabaseSchema.shareToEventsFirstColumn, objectId, MediaDatabaseSchema.shareToEventsSecondColumn, ShareParticipant.class, ShareEvent.PROPERTY_EVENT_TYPE, 2, order, limit);
        return objects;
    }

    /**
     * Writes the entity's values over its row by id through ContentValues, then passes the entity
     * to cacheEntity, all in one transaction. Returns the number of rows changed, which is 0 when
     * no row has that id.
     */
    public long updateEntity(MediaObject entity) {
        NamedTable table = schema.getTableForEntity(entity); // determine the table to insert into
        long objectKey = entity.getObjectID();
        ContentValues values = MediaPropertySql.toContentValues(entity.getValues(), objectKey, table);

        String userFriendlyWhereClause = MediaDatabaseSchema.idProperty + " = ?";
        String[] userFriendlyWhereArgs = new String[]{String.valueOf(objectKey)};

        long updated = -1;

        try {
            db.beginTransaction();
            updated = db.update(table.name, values, userFriendlyWhereClause, userFriendlyWhereArgs);
            cacheEntity(entity);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            RtLog2.errorWithCause("RP-MediaLibrary", "update failed sql" + e.getMessage(), e);
            throw e;
        } finally {
            db.endTransaction();
        }

        return updated;
    }

    public MediaDatabaseSchema getSchema() {
        return schema;
    }

    public Cursor query(MediaPropertyQuery q) {
        // Counts toward periodic storage compaction before the query. The caller owns the returned
        // cursor and must close it.
        tickAndFlush();

        NamedTable table = schema.getTable(q.getType());
        String sql = buildQuerySql(q);

        RtLog2.verbose("RP-MediaLibrary", "query -- table " + table.name + " SQL: " + sql);

        Cursor cursor = db.rawQuery(sql, null);

        return cursor;
    }

    /**
     * Clears the static flag, so isCacheable is false for every instance, and replaces this
     * instance's LRU cache with empty weak storage. Media items cached until now are no longer
     * found. Each later call replaces the weak storage again, which forgets registered items.
     */
    public void disableCache() {
        if (useCache) {
            entityCache = null;
            useCache = false;
        }

        if (entityCache == null) {
            mediaItemStorage = new WeakLongSparseArray<MediaObject>();
        }
    }

    /**
     * Appends parent, child, 0 tuples after one VALUES keyword and runs the statement through
     * executeSql whenever the list index reaches a multiple of 1000, then once more for any tail.
     * Pairs with parent 0 are skipped. Example: [4, 5, 4, 6] gives INSERT INTO ZMEDIAGROUPTOGROUP
     * (ZPARENTGROUP, ZGROUP, ZINDEX)  VALUES  (4, 5, 0), (4, 6, 0).
     */
    public void insertGroupToGroupRowsBatch(List<Long> values) {
        final int addGroupCount = values.size();//the list is group to child,child

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append("ZMEDIAGROUPTOGROUP");
        sql.append(" (");
        sql.append("ZPARENTGROUP");
        sql.append(", ");
        sql.append("ZGROUP");
        sql.append(", ");
        sql.append("ZINDEX");
        sql.append(") ");
        sql.append(" VALUES ");

        if (addGroupCount < 2) {
            return;
        }

        int i = 0;
        boolean first = false;

        while (i < addGroupCount) {
            if (values.get(i) == 0) {
                i += 2;
                continue;
            }

            sql.append(first ? ", (" : " (");
            sql.append(values.get(i));
            sql.append(", ");
            sql.append(values.get(i + 1));
            sql.append(", 0)");  //values are in pairs
            i += 2;
            first = true;

            // The flush test runs only after a pair is appended. A skipped pair that moves the
            // index onto a multiple of 1000 therefore postpones the flush to the next multiple.
            if (i % 1000 == 0) {
                executeSql(sql.toString());
                sql.setLength(0);
                sql.append("INSERT INTO ");
                sql.append("ZMEDIAGROUPTOGROUP");
                sql.append(" (");
                sql.append("ZPARENTGROUP");
                sql.append(", ");
                sql.append("ZGROUP");
                sql.append(", ");
                sql.append("ZINDEX");
                sql.append(") ");
                sql.append(" VALUES ");
                first = false;
            }
        }

        if (first)
            executeSql(sql.toString());
    }

    /**
     * Each entity's runtime class picks its store, and null entries are skipped. For a class with
     * no storage, nothing is removed.
     */
    public <T extends MediaObject> void removeEntitiesFromCache(List<T> entities) {
        for (T entity : entities) {
            if (entity == null)
                continue;
            long objectID = entity.getObjectID();
            Class<?> entityClass = entity.getClass();
            if (isCacheable(entityClass, entity) == true)
                removeFromCache(objectID, entityClass);
            else {
                WeakLongSparseArray<MediaObject> storage = getStorageFor(entityClass);
                if (storage != null)
                    storage.remove(objectID);
            }
        }
    }

    public List<MediaObject> getSharedToEventParticipantsSimple(long objectId, MediaPropertyQuery mediaQuery) {
        List<MediaObject> objects = null;
        String order = getOrderClauseForType(mediaQuery, 2);
        String limit = getLimitClause(mediaQuery, 3);

        objects = queryEntities("ZSHARETOEVENTSV3", MediaDatabaseSchema.shareToEventsFirstColumn, objectId, MediaDatabaseSchema.shareToEventsSecondColumn, ShareParticipant.class, ShareEvent.PROPERTY_EVENT_TYPE, 1, order, limit);
        return objects;
    }

    /**
     * Same two-part lookup as getSharedToEventEntities, on the share-from table: items first, then
     * groups, each limited separately by option 1.
     */
    public List<MediaObject> getShareFromEventEntities(long objectId, MediaPropertyQuery mediaQuery) {
        List<MediaObject> objects = null;
        String itemOrder = getOrderClauseForType(mediaQuery, 0);
        String limit = getLimitClause(mediaQuery, 1);

        objects = queryEntitiesSimple("ZSHAREFROMEVENTSV3", MediaDatabaseSchema.shareFromEventsSecondColumn, objectId, MediaDatabaseSchema.shareFromEventsFirstColumn, MediaItem.class, itemOrder, limit);
        // Groups here are ordered with the group sort order, query option type 1.
        objects.addAll(queryEntitiesSimple("ZSHAREFROMEVENTSV3", MediaDatabaseSchema.shareFromEventsSecondColumn, objectId, MediaDatabaseSchema.shareFromEventsFirstColumn, MediaItemGroup.class, getOrderClauseForType(mediaQuery, 1), limit));

        return objects;
    }

    /**
     * Deletes with the unqualified predicate WHERE. An empty predicate list yields an empty where,
     * which SQLiteDatabase.delete treats as no filter, so every row is removed. The identity
     * storage for the query type is then cleared as a whole, because the deleted ids are not known
     * one by one.
     */
    public int deleteEntities(MediaPropertyQuery query) {
        NamedTable table = schema.getTable(query.getType());
        String where = buildWhereClause(query, null);

        RtLog2.verbose("RP-MediaLibrary", "delete query -- table " + table.name + " SQL where: " + where);
        int affectedRows = db.delete(table.name, where, null /*args*/);

        dumpStorageByType(query.getType());

        return affectedRows;
    }

    /**
     * Deletes one row by id and evicts that id from identity storage inside the same transaction.
     * Returns the number of rows deleted, 0 when the id had no row.
     */
    public long deleteEntity(MediaObject entity) {
        // determine the table
        NamedTable table = schema.getTableForEntity(entity);

        // determine the object id
        long objectID = entity.getObjectID();

        // build the where clause
        String whereClause = MediaDatabaseSchema.idProperty + " = ?";
        String[] whereArgs = new String[]{String.valueOf(objectID)};

        long deleted = -1;

        try {
            db.beginTransaction();

            deleted = db.delete(table.name, whereClause, whereArgs);

            // remove from cache
            evictEntity(objectID, entity.getClass());

            // done
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            RtLog2.errorWithCause("RP-MediaLibrary", "delete failed sql" + e.getMessage(), e);
            throw e;
        } finally {
            db.endTransaction();
        }

        return deleted;
    }

    /**
     * Per-pair fallback of insertGroupToGroupRowsBatch, with the same pair format and skip rules.
     * All pairs share one transaction, so a failure rolls back every pair.
     */
    public void insertGroupToGroupSingleRows(List<Long> values) {
        final int addGroupCount = values.size();//the list is group to child,child

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append("ZMEDIAGROUPTOGROUP");
        sql.append(" (");
        sql.append("ZPARENTGROUP");
        sql.append(", ");
        sql.append("ZGROUP");
        sql.append(", ");
        sql.append("ZINDEX");
        sql.append(") ");
        sql.append(" VALUES ");
        int index = sql.length();

        if (addGroupCount < 2) {
            return;
        }

        try {
            db.beginTransaction();

            int i = 0;

            while (i < addGroupCount) {
                if (values.get(i) == 0) {
                    i += 2;
                    continue;
                }

                sql.append("(" + values.get(i) + ", " + values.get(i + 1) + ", 0)");  //values are in pairs
                i += 2;

                RtLog2.verbose("RP-MediaLibrary", "insertMediaGroupToGroupEntriesWithSingleRow sql " + sql);
                db.execSQL(sql.toString());
                sql.setLength(index);
            }

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    public long insertEntity(MediaObject entity, boolean failIfExists) {
        long inserted = -1;

        NamedTable table = schema.getTableForEntity(entity); // determine the table to insert into

        // FAIL throws SQLiteConstraintException on a clash and leaves the existing row. REPLACE
        // deletes the clashing row first. The entity is not registered for identity lookups here.
        String onConflict = failIfExists ? "FAIL" : "REPLACE";

        try {
            db.beginTransaction();

            inserted = insertRow(table, entity.getObjectID(), entity.getValues(), onConflict);

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            RtLog2.errorWithCause("RP-Application", "insert failed sql" + e.getMessage(), e);
            throw e;
        } finally {
            db.endTransaction();
        }

        return inserted;
    }

    /**
     * Waits up to three rounds of 250 ms for transactionCount to reach zero, then closes anyway on
     * the fourth pass; it closes at once when nothing is pending. Setting db to null lets
     * openWritableDatabase reopen later. A non-null db that is already closed makes it return
     * without closing the helper. Synchronized, so concurrent closes run one after another.
     */
    @Override
    public synchronized void close() {
        RtLog2.debug("RP-MediaLibrary", "close");

        for (int retrys = 0; retrys <= 3; retrys++) {
            if (db == null)
                break;

            try {
                if (retrys >= 3) {
                    RtLog2.warn("RP-MediaLibrary", "Closing even though we might have pending transactions!");
                    super.close();
                    db = null;
                    return;
                }

                if (transactionCount > 0) {
                    RtLog2.error("RP-MediaLibrary", "Still pending transactions...while closing so going to wait and retry!");
                } else if (db.isOpen()) {
                    RtLog2.warn("RP-MediaLibrary", "Closing since we do not have any transactions pending.");
                    super.close();
                    db = null;
                } else
                    return;

                try {
                    java.lang.Thread.sleep(250);
                } catch (InterruptedException e) {
                }

            } catch (Exception e) {
                RtLog2.warn("RP-MediaLibrary", "exception in close");
            }
        }
    }

    /**
     * Reads the entity's row straight from the database into a new map, bypassing identity
     * storage. A missing row is logged, and an empty map is returned.
     */
    public PropertyMap readProperties(@NonNull MediaObject entity) {
        // determine the table
        NamedTable table = schema.getTableForEntity(entity);
        MediaPropertyKey[] keys = table.columns;
        PropertyMap values = new PropertyMap(keys.length);
        // build the where clause
        Cursor cursor = db.query(table.name, null, "_id=?", new String[]{String.valueOf(entity.getObjectID())}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                MediaPropertySql.fillFromCursor(cursor, values, keys);
            } else {
                RtLog2.debug("RP-MediaLibrary", "############ no data for object id: " + entity.getObjectID() + ", entity: " + entity.toString());
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    /**
     * Takes the id from the current row through MediaPropertySql.getLongColumn and returns the
     * instance already registered for it. Otherwise it fills a map from the row and builds a new
     * entity, which createEntity registers. A registered object is returned with its in-memory
     * values even if the row has changed, and the result is null when creation fails.
     */
    public MediaObject readEntity(Cursor cursor, Class<?> entityClass) {
        MediaObject newObject = null;

        long objectID = MediaPropertySql.getLongColumn(cursor);
        newObject = getCachedEntity(objectID, entityClass);

        if (newObject == null) {
            NamedTable table = schema.getTableForClass(entityClass);
            MediaPropertyKey[] keys = table.columns;
            PropertyMap values = new PropertyMap(keys.length);

            // read the row's values
            MediaPropertySql.fillFromCursor(cursor, values, keys);

            // create the object with initial properties
            newObject = createEntity(entityClass, objectID, false, values, null);
        }

        return newObject;
    }

    /**
     * Looks in the LRU cache for media items when caching is on, otherwise in the class's weak
     * storage. Returns null when nothing is registered or the class has no storage.
     */
    public MediaObject getCachedEntity(long objectID, Class<?> entityClass) {
        MediaObject newObject = null;

        if (isCacheable(entityClass, null) == true)
            newObject = getFromCache(objectID, entityClass);
        else {
            WeakLongSparseArray<MediaObject> storage = getStorageFor(entityClass);

            if (storage != null)
                newObject = storage.get(objectID);
        }

        return newObject;
    }

    public void insertEntries(List<Long> values) {
        // Same batched or per-row choice as insertGroupToGroupRows, for ZMEDIAGROUPENTRY.
        if (supportsMultiRowInsert()) {
            insertMediaGroupEntriesRows(values);
        } else {
            insertEntriesSingleRows(values);
        }
    }

    /**
     * Returns 1 whenever the id is non-zero and 0 otherwise, whichever branch ran. With caching
     * on, a media item is stored in the LRU cache. Other classes have their id removed from weak
     * storage, so the next readEntity rebuilds them from their row.
     */
    public int cacheEntity(MediaObject obj) {
        boolean cached = false;

        long objectID = obj != null ? obj.getObjectID() : 0;
        if (objectID != 0) {
            Class<?> entityClass = obj.getClass();
            if (isCacheable(entityClass, obj)) {
                putInCache(objectID, entityClass, obj);
            } else {
                WeakLongSparseArray<MediaObject> storage = getStorageFor(entityClass);
                if (storage != null)
                    storage.remove(objectID);
            }
            cached = true;
        }
        return cached ? 1 : 0;
    }

    /**
     * Builds the SELECT, or count(*) when useCountRows is set, for a query. An optional prefix
     * selects the query's explicit items by id and is joined with UNION. The main select follows,
     * with joins chosen from the first predicate that maps to a join path, then its WHERE, ORDER
     * BY unless counting, and LIMIT.
     */
    public String buildSelectSql(MediaPropertyQuery q, boolean useCountRows) {
        StringBuilder buffer = new StringBuilder();

        // determine the table
        int type = q.getType();
        NamedTable table = schema.getTable(type);
        String tableName = table.name;

        // have a list of entity id
        List<MediaObject> objectIds = null;
        // Only items with a non-zero id whose table matches the query's table are kept. With none
        // left, the UNION prefix is dropped.
        boolean reverseObjectId = q.isReversed();

        if (reverseObjectId) {
            objectIds = q.getItems();
            if ((objectIds == null || objectIds.size() <= 0)) {
                reverseObjectId = false;
            }
        }
        //Including a set of entity fetched by id as union
        if (reverseObjectId) {
            List<Long> longObjectIds = new ArrayList<Long>();
            Iterator<MediaObject> objectIdsIterator = objectIds.iterator();
            while (objectIdsIterator.hasNext()) {
                MediaObject obj = objectIdsIterator.next();
                long objectId = obj.getObjectID();

                if (objectId != 0 && (tableName.compareTo(schema.getTableForEntity(obj).name) == 0)) {
                    longObjectIds.add(objectId);
                }
            }

            if (longObjectIds.size() == 0) {
                reverseObjectId = false;
            }

            if (reverseObjectId) {
                buffer.append("SELECT ");
                if (useCountRows == false) {
                    buffer.append("* FROM ");
                } else {
                    buffer.append("count(*) FROM ");
                }

                buffer.append(tableName);

                // 5: IN set
                MediaPropertyPredicate propertyPredicate = new MediaPropertyPredicate(longObjectIds, MediaDatabaseSchema.idProperty, 5);

                buffer.append(" WHERE ");
                buffer.append(buildCondition(propertyPredicate, type, null));

                // UNION also removes duplicate rows between the two parts, so an item matched by
                // both appears once.
                buffer.append(" UNION ");
            }
        }

        // the first predicate with a join path decides the joins
        JoinPath beforeUpdated = null;
        boolean update = false;
        boolean parent = false;
        for (final MediaPropertyPredicate p : q.getTypePredicates()) {
            String column = p.getProperty().getColumnName();
            beforeUpdated = schema.getUpdate(type, column);
            if (beforeUpdated != null) {
                update = true;
                // parent is true when the join path leads back into the same table. The joined
                // copy then gets the alias PARENT, and DISTINCT drops the repeated rows that
                // several parents would produce.
                parent = beforeUpdated.targetTable.name.equals(beforeUpdated.sourceTable.name);
                break;
            }
        }
        if (update == true && parent == true) {
            buffer.append("SELECT DISTINCT ");
        } else {
            buffer.append("SELECT ");
        }

        // With joins, table.* limits the result to the main table's columns, the layout readEntity
        // expects.
        if (update == true) {
            if (useCountRows == false) {
                buffer.append(tableName);
                buffer.append('.');
            }
        }

        if (useCountRows == false) {
            buffer.append("* FROM ");
        } else {
            buffer.append("count(*) FROM ");
        }

        buffer.append(tableName);

        if (update == true) {
            if (parent == false) {
                /*
                 * SELECT T.* FROM T JOIN <joinTable> ON T.ID = <joinTable>.<column for T>
                 *   JOIN <target> ON <joinTable>.<column for target> = <target>.ID
                 */

                buffer.append(" JOIN ");
                buffer.append(beforeUpdated.joinTable.name);
                buffer.append(" ON ");
                buffer.append(tableName);
                buffer.append('.');
                buffer.append(MediaDatabaseSchema.idProperty);
                buffer.append(" = ");
                buffer.append(beforeUpdated.joinTable.name);
                buffer.append('.');
                buffer.append(beforeUpdated.joinTable.getColumnFor(table));

                buffer.append(" JOIN ");
                buffer.append(beforeUpdated.targetTable.name);
                buffer.append(" ON ");
                buffer.append(beforeUpdated.joinTable.name);
                buffer.append('.');
                buffer.append(beforeUpdated.joinTable.getColumnFor(beforeUpdated.targetTable));
                buffer.append(" = ");
                buffer.append(beforeUpdated.targetTable.name);
                buffer.append('.');
                buffer.append(MediaDatabaseSchema.idProperty);
            } else {
                /*
                 * SELECT T.* FROM T LEFT OUTER JOIN <joinTable> ON T.ID = <joinTable>.<child column>
                 *   LEFT OUTER JOIN <target> AS PARENT ON <joinTable>.<parent column> = PARENT.ID
                 */

                buffer.append(" LEFT OUTER JOIN ");
                buffer.append(beforeUpdated.joinTable.name);
                buffer.append(" ON ");
                buffer.append(tableName);
                buffer.append('.');
                buffer.append(MediaDatabaseSchema.idProperty);
                buffer.append(" = ");
                buffer.append(beforeUpdated.joinTable.name);
                buffer.append('.');
                buffer.append(beforeUpdated.joinTable.getRightColumn());

                buffer.append(" LEFT OUTER JOIN ");
                buffer.append(beforeUpdated.targetTable.name);
                buffer.append(" AS PARENT ON ");
                buffer.append(beforeUpdated.joinTable.name);
                buffer.append('.');
                buffer.append(beforeUpdated.joinTable.getLeftColumn());
                buffer.append(" = PARENT.");
                buffer.append(MediaDatabaseSchema.idProperty);
            }
        }

        // the where clause
        String where = buildWhereClause(q, update ? tableName : null);
        if (where != null && where.length() > 0) {
            buffer.append(" WHERE ");
            buffer.append(where);
            // The parent-is-NULL filter is added only for self-joins, and only when some WHERE
            // term already exists.
            if (update == true && parent == true) {
                buffer.append(buildParentClause(q));
            }
        }

        // the order by
        String sortOrder = getOrderClause(q, update ? tableName : null);
        // Counting skips ORDER BY, which would not change the count.
        if (sortOrder != null && sortOrder.length() > 0 && useCountRows == false) {
            buffer.append(" ORDER BY ");
            buffer.append(sortOrder);
        }

        // paging
        String limit = getDefaultLimitClause(q);
        // SQLite applies a trailing LIMIT and ORDER BY to the whole compound statement, so the
        // UNION prefix counts toward the limit.
        if (limit != null && limit.length() > 0) {
            buffer.append(" LIMIT ");
            buffer.append(limit);
        }

        return buffer.toString();
    }

    /**
     * Returns a writable database reference, retrying a few times while the database is not accessible.
     *
     * @return db
     */
    public SQLiteDatabase openWritableDatabase() {
        // Makes up to four attempts, 250 ms apart, and rethrows on the fourth failure. Once db is
        // set, later calls return it at once without reopening.
        for (int retrys = 0; retrys <= 3; retrys++) {
            if (db != null)
                break;
            try {
                db = getWritableDatabase();

                // Write-ahead logging lets readers continue while a write is in progress. A
                // failure to enable it is only logged, and the database stays usable.
                if (!db.enableWriteAheadLogging()) {
                    RtLog2.warn("RP-MediaLibrary", "enableWriteAheadLogging failed");
                } else {
                    RtLog2.warn("RP-MediaLibrary", "enableWriteAheadLogging executed");
                }
            } catch (SQLiteException e) {
                if (retrys >= 3)
                    throw e;
                RtLog2.warn("RP-MediaLibrary", "waiting for db to become accessible");
                try {
                    java.lang.Thread.sleep(250);
                } catch (InterruptedException e2) {
                }
            }
        }
        if ((db != null && RtLog2.getLevel("RP-MediaLibrary") >= 3)) {
            RtLog2.debug("RP-MediaLibrary", "The db version is + " + String.valueOf(db.getVersion()));
        }
        return db;
    }

    /**
     * Renders the SET list. For each operation it finds the table column whose property equals the
     * operation's, and writes SET, BIT_SET, BIT_CLEAR or CLEAR SQL for it. A non-zero objectID
     * also sets the id column. SET values go through MediaPropertySql.toSqlString, while bit
     * operands are inlined as they are.
     */
    public String buildUpdateSet(List<UpdateOperation> updates, long objectID, NamedTable table, boolean replace) {
        final MediaPropertyKey[] keys = table.columns;
        StringBuilder buffer = new StringBuilder();

        boolean q = false;
        for (UpdateOperation op : updates) {
            String column = null;

            for (int i = 0; i < keys.length; i++) {
                final MediaPropertyKey key = keys[i];
                final String k = key.name;
                final MediaProperty c = key.property;
                final Object v = op.getValue();

                if (op.getProperty().equals(c) == false) {
                    continue;
                }

                switch (op.getOperationType()) {
                    case SET: {
                        column = k + " = " + MediaPropertySql.toSqlString(v, key);
                    }
                    break;
                    case BIT_SET: {
                        // Bit operations need an integer column, type code 1, and any other type
                        // throws. BIT_SET treats NULL as 0 first, because NULL | v is NULL in SQL.
                        // Example: a column at 5 with BIT_SET 2 becomes 7, and with BIT_CLEAR 4
                        // becomes 1.
                        if (key.position != 1) {
                            throw new IllegalArgumentException("P -> SQL failed: <" + k + ", " + c + ", " + v.getClass().getName());
                        }

                        column = k + " = ((SELECT CASE WHEN " + k + " IS NULL THEN 0 ELSE " + k + " END) | " + v + ")";
                    }
                    break;
                    case BIT_CLEAR: {
                        if (key.position != 1) {
                            throw new IllegalArgumentException("P -> SQL failed: <" + k + ", " + c + ", " + v.getClass().getName());
                        }

                        column = k + " = (" + k + " & ~" + v + ")";
                    }
                    break;
                    case CLEAR:
                        column = k + " = NULL";
                        break;
                }
            }

            if (q == false) {
                buffer.append(column);
                q = true;
            } else {
                buffer.append(", ");
                buffer.append(column);
            }
        }

        if (objectID != 0) {
            buffer.append(q ? "," : "");
            buffer.append(MediaDatabaseSchema.idProperty.getColumnName());
            buffer.append(" = ");
            buffer.append(objectID);
        }

        return buffer.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        RtLog2.debug("RP-MediaLibrary", "createTables");
        List<String> sql = new ArrayList<String>();

        List<NamedTable> tables = schema.getAllTables();
        for (NamedTable t : tables) {
            sql.add(createTableSql(t));
        }

        List<String> indexes = schema.createAllIndexes();
        for (String i : indexes) {
            sql.add(i);
        }

        List<String> triggers = schema.createTriggers();
        for (String t : triggers) {
            sql.add(t);
        }

        executeStatements(sql, db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new SQLitePersistentStoreDowngradeException("Not possible to downgrade database from version " + oldVersion + " to " + newVersion + ".");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        RtLog2.debug("RP-MediaLibrary", "onOpen");
        super.onOpen(db);
    }

    /**
     * The cases have no breaks, so control falls through from the stored version to the last step.
     * A database at version 9 runs the steps to 10, 11 and so on up to 15, in order. Each step
     * raises the log level for its tag to 3 while it runs and restores it afterwards.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 1: {
                // upgrade to version 2
                int oldLevel = RtLog2.getLevel("RP-MediaLibrary");
                RtLog2.setLevel("RP-MediaLibrary", 3);

                executeStatements(schema.upgradeToVersion2(db), db);

                // The data pass runs after the version 2 schema statements, in a transaction of
                // its own.
                migrateFromVersion1To2(db);

                RtLog2.setLevel("RP-MediaLibrary", oldLevel);
            }
            case 2: {
                // upgrade to version 3
                int oldLevel = RtLog2.getLevel("RP-MediaLibrary");
                RtLog2.setLevel("RP-MediaLibrary", 3);

                executeStatements(schema.upgradeToVersion3(db), db);

                RtLog2.setLevel("RP-MediaLibrary", oldLevel);
            }
            case 3: {
                // upgrade to version 4
                int oldLevel = RtLog2.getLevel("RP-MediaLibrary");
                RtLog2.setLevel("RP-MediaLibrary", 3);

                executeStatements(schema.upgradeToVersion4(db), db);

                schema.clearBlankItemTitles();

                RtLog2.setLevel("RP-MediaLibrary", oldLevel);
            }
            case 4: {
                // upgrade to version 5
                int oldLevel = RtLog2.getLevel("RP-MediaLibrary");
                RtLog2.setLevel("RP-MediaLibrary", 3);


                executeStatements(schema.upgradeToVersion5(db), db);
                // Version 4 to 5 empties ZMEDIAGROUP after the schema statements for version 5.
                clearMediaGroupTable(db);
                RtLog2.setLevel("RP-MediaLibrary", oldLevel);
            }

            case 5: {
                // upgrade to version 6
                int oldLevel = RtLog2.getLevel("RP-MediaLibrary");
                RtLog2.setLevel("RP-MediaLibrary", 3);

                executeStatements(schema.upgradeToVersion6(db), db);

                RtLog2.setLevel("RP-MediaLibrary", oldLevel);
            }

            case 6: {
                // upgrade to version 7
                int oldLevel = RtLog2.getLevel("RP-MediaLibrary");
                RtLog2.setLevel("RP-MediaLibrary", 3);

                executeStatements(schema.upgradeToVersion7(db), db);

                RtLog2.setLevel("RP-MediaLibrary", oldLevel);
            }

            case 7: {
                // upgrade to version 8
                int oldLevel = RtLog2.getLevel("RP-MediaLibrary");
                RtLog2.setLevel("RP-MediaLibrary", 3);

                executeStatements(schema.upgradeToVersion8(db), db);

                RtLog2.setLevel("RP-MediaLibrary", oldLevel);
            }

            case 8: {
                // upgrade to version 9
                int oldLevel = RtLog2.getLevel("RP-MediaLibrary");
                RtLog2.setLevel("RP-MediaLibrary", 3);

                executeStatements(schema.upgradeToVersion9(db), db);

                RtLog2.setLevel("RP-MediaLibrary", oldLevel);
            }

            case 9: {
                // upgrade to version 10
                int oldLevel = RtLog2.getLevel("RP-MediaLibrary");
                RtLog2.setLevel("RP-MediaLibrary", 3);

                executeStatements(schema.upgradeToVersion10(db), db);
                // Item counts are recomputed from both link tables after the version 10
                // statements.
                recalcItemCounts(db);

                RtLog2.setLevel("RP-MediaLibrary", oldLevel);
            }

            case 10: {
                // upgrade to version 11
                int oldLevel = RtLog2.getLevel("RP-MediaLibrary");
                RtLog2.setLevel("RP-MediaLibrary", 3);

                executeStatements(schema.upgradeToVersion11(db), db);

                RtLog2.setLevel("RP-MediaLibrary", oldLevel);
            }

            case 11: {
                // upgrade to version 12
                int oldLevel = RtLog2.getLevel("RP-MediaLibrary");
                RtLog2.setLevel("RP-MediaLibrary", 3);

                executeStatements(schema.upgradeToVersion12(db), db);

                RtLog2.setLevel("RP-MediaLibrary", oldLevel);
            }

            case 12: {
                // upgrade to version 13
                int oldLevel = RtLog2.getLevel("RP-MediaLibrary");
                RtLog2.setLevel("RP-MediaLibrary", 3);

                executeStatements(schema.upgradeToVersion13(db), db);

                RtLog2.setLevel("RP-MediaLibrary", oldLevel);
            }

            case 13: {
                // upgrade to version 14
                int oldLevel = RtLog2.getLevel("RP-MediaLibrary");
                RtLog2.setLevel("RP-MediaLibrary", 3);

                executeStatements(schema.upgradeToVersion14(db), db);

                RtLog2.setLevel("RP-MediaLibrary", oldLevel);
            }
            case 14: {
                // upgrade to version 15
                int oldLevel = RtLog2.getLevel("RP-MediaLibrary");
                RtLog2.setLevel("RP-MediaLibrary", 3);

                executeStatements(schema.upgradeToVersion15(db), db);

                RtLog2.setLevel("RP-MediaLibrary", oldLevel);
            }
            // The single break ends the chain. A stored version outside 1 to 14 matches no case,
            // and nothing runs.
            break;
        }
    }

    public String buildQuerySql(MediaPropertyQuery q) {
        return buildSelectSql(q, false);
    }

    /**
     * Finds participants of share-from rows with event type 2, using limit option 2, whereas the
     * share-to variants use option 3.
     */
    public List<MediaObject> getShareFromEventParticipants(long objectId, MediaPropertyQuery mediaQuery) {
        List<MediaObject> objects = null;
        String order = getOrderClauseForType(mediaQuery, 2);
        String limit = getLimitClause(mediaQuery, 2);

        objects = queryEntities("ZSHAREFROMEVENTSV3", MediaDatabaseSchema.shareFromEventsFirstColumn, objectId, MediaDatabaseSchema.shareFromEventsSecondColumn, ShareParticipant.class, ShareEvent.PROPERTY_EVENT_TYPE, 2, order, limit);
        return objects;
    }

    public List<MediaObject> getChildGroups(long objectId) {
        List<MediaObject> objects = null;
        // Returns all child groups of a parent, with no ordering or limit, in the order the
        // database returns them.
        objects = queryEntitiesSimple("ZMEDIAGROUPTOGROUP", "ZPARENTGROUP", objectId, "ZGROUP", MediaItemGroup.class, null, null);
        return objects;
    }

    public List<MediaObject> getGroupEntries(long objectId, MediaPropertyQuery mediaQuery) {
        List<MediaObject> objects = null;

        // Media items of a group, sorted by option 0 and limited by option 5.
        String mediaOrder = getOrderClauseForType(mediaQuery, 0);
        String mediaItemLimit = getLimitClause(mediaQuery, 5);

        objects = queryEntitiesSimple("ZMEDIAGROUPENTRY", "ZGROUP", objectId, "ZITEM", MediaItem.class, mediaOrder, mediaItemLimit);
        return objects;
    }

    /**
     * Batched counterpart of insertEntriesSingleRows, with the same pair format, skip and chunk
     * rules as insertGroupToGroupRowsBatch. Example: [2, 10, 0, 11, 2, 12] skips the middle pair
     * and appends (2,10,0),(2,12,0).
     */
    public void insertMediaGroupEntriesRows(List<Long> values) {
        final int addGroupCount = values.size();//the list is group to child,child

        StringBuilder sql = new StringBuilder();
        sql.append("INSERT INTO ");
        sql.append("ZMEDIAGROUPENTRY");
        sql.append(" (");
        sql.append("ZGROUP");
        sql.append(", ");
        sql.append("ZITEM");
        sql.append(", ");
        sql.append("ZINDEX");
        sql.append(") ");
        sql.append(" VALUES ");

        if (addGroupCount < 2) {
            return;
        }

        int i = 0;
        boolean first = false;

        while (i < addGroupCount) {
            if (values.get(i) == 0) {
                i += 2;
                continue;
            }
            sql.append(first ? ",(" : "(");
            sql.append(values.get(i));    //group id
            sql.append(",");
            sql.append(values.get(i + 1));  //child
            sql.append(",0)");
            i += 2;
            first = true;
            if (i % 1000 == 0) {
                executeSql(sql.toString());
                sql.setLength(0);
                sql.append("INSERT INTO ");
                sql.append("ZMEDIAGROUPENTRY");
                sql.append(" (");
                sql.append("ZGROUP");
                sql.append(", ");
                sql.append("ZITEM");
                sql.append(", ");
                sql.append("ZINDEX");
                sql.append(") ");
                sql.append(" VALUES ");
                first = false;
            }
        }

        if (first)
            executeSql(sql.toString());
    }

    public List<MediaObject> getGroupsContainingItem(long objectId, MediaPropertyQuery mediaQuery) {
        List<MediaObject> objects = null;

        // Groups whose entry rows name this item, sorted by option 1 and limited by option 4.
        String groupOrder = getOrderClauseForType(mediaQuery, 1);
        String limit = getLimitClause(mediaQuery, 4);

        objects = queryEntitiesSimple("ZMEDIAGROUPENTRY", "ZITEM", objectId, "ZGROUP", MediaItemGroup.class, groupOrder, limit);
        return objects;
    }

    /**
     * Runs the count form of buildSelectSql and reads the first column of the first row. The
     * result is -1 only when rawQuery returns null.
     */
    public int countRows(MediaPropertyQuery q) {
        int result = -1;

        NamedTable table = schema.getTable(q.getType());
        String sql = buildSelectSql(q, true);

        RtLog2.verbose("RP-MediaLibrary", "query -- table " + table.name + " SQL: " + sql);

        Cursor cursor = db.rawQuery(sql, /* selection arguments */
                null);

        if (cursor != null) {
            try {
                cursor.moveToFirst();
                result = cursor.getInt(0);
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    public List<MediaObject> getShareFromEventParticipantsOfType1(long objectId, MediaPropertyQuery mediaQuery) {
        List<MediaObject> objects = null;
        String order = getOrderClauseForType(mediaQuery, 2);
        String limit = getLimitClause(mediaQuery, 2);

        // Same as getShareFromEventParticipants, for event type 1.
        objects = queryEntities("ZSHAREFROMEVENTSV3", MediaDatabaseSchema.shareFromEventsFirstColumn, objectId, MediaDatabaseSchema.shareFromEventsSecondColumn, ShareParticipant.class, ShareEvent.PROPERTY_EVENT_TYPE, 1, order, limit);
        return objects;
    }

    /**
     * Loads the entities for a list of ids with chunked id IN (?,...) queries, each chunk sorted
     * by order, and builds each row through readEntity so registered instances are reused.
     * Ordering holds within a chunk, and chunks are concatenated in id-list order. Ids with no row
     * are simply absent.
     */
    public List<MediaObject> loadEntitiesByIds(List<Long> objectIds, Class<?> objectClass, String order, String limit) {
        List<MediaObject> objects = new ArrayList<MediaObject>();

        NamedTable table = schema.getTableForClass(objectClass);

        int cursorIdx = 0;

        int idCount = objectIds.size();
        // ids per query, at most 999 bound arguments
        int maxcount = 999;

        if (limit != null) {
            try {
                int desired = Integer.valueOf(limit);
                if (desired < idCount) {
                    idCount = 999;
                }
                // A limit below 999 becomes the chunk size.
                if (desired < 999) {
                    maxcount = desired;
                }
            } catch (Exception e) {
            }
        }

        if (idCount > 0) {
            while (true) {
                int remainder = idCount - cursorIdx;
                Cursor cur;

                if (remainder <= 0)
                    break;
                else if (idCount == 1) {
                    // A single id uses an equality query; order is not passed, since one row needs
                    // no sorting.
                    String whereClause = MediaDatabaseSchema.idProperty + " = ?";
                    String[] whereArgs = new String[]{String.valueOf(objectIds.get(0))};
                    cur = db.query(table.name, null, whereClause, whereArgs, null, null, null);
                } else {
                    // Example: 2500 ids with no limit run chunks of 999, 999 and 502. cursorIdx
                    // advances by maxcount each pass until the remainder is zero or negative.
                    int count = maxcount + cursorIdx <= idCount ? maxcount : remainder;
                    StringBuilder where = new StringBuilder();
                    String[] whereArgs = new String[count];

                    where.append(MediaDatabaseSchema.idProperty);
                    where.append(" IN (");

                    for (int a = 0; a < count; a++) {
                        if (a == 0)
                            where.append("?");
                        else
                            where.append(",?");

                        whereArgs[a] = String.valueOf(objectIds.get(cursorIdx + a));
                    }

                    where.append(" )");

                    String userFriendlyWhereClause = where.toString();

                    cur = db.query(table.name, null, userFriendlyWhereClause, whereArgs, null, null, order);
                }

                try {
                    cur.moveToFirst();
                    while (cur.isAfterLast() == false) {
                        objects.add(readEntity(cur, objectClass));
                        cur.moveToNext();
                    }
                } finally {
                    cur.close();
                }

                cursorIdx += maxcount;
            }
        }

        return objects;
    }

    public void beginTransaction() {
        // Opens a transaction in IMMEDIATE mode, which under write-ahead logging lets other
        // connections keep reading. Each call needs one endTransactionCount, and
        // setTransactionSuccessful before it to commit. Helper methods that begin their own
        // transactions nest inside this one.
        db.beginTransactionNonExclusive();

        transactionCount++;
        RtLog2.verbose("RP-MediaLibrary", "beginTransaction count = " + transactionCount);
    }

    public void setTransactionSuccessful() {
        // Marks only the innermost open level as successful. Outer levels still need their own
        // call before their end commits.
        db.setTransactionSuccessful();
    }
}

/*
 * Room-backed data access for the PendingDownload table. The constructor builds the adapters and
 * shared statements once, and the write methods reuse them, each inside its own transaction. The
 * read methods acquire a pooled RoomSQLiteQuery, map the cursor into PendingDownload or
 * DownloadItemRef objects, then close the cursor and release the query. findByFlags builds its SQL
 * at run time because its IN lists vary in length. The two observe methods return Flowables that
 * rerun their query whenever Room reports the table invalidated.
 */
package app.download;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import io.reactivex.rxjava3.core.Flowable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.room.rxjava3.RxRoom;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class PendingDownloadRoomDao extends PendingDownloadDao {
    private final RoomDatabase database;
    /**
     * Each adapter compiles its SQL on first use and keeps the compiled statement for reuse, so
     * one instance per statement kind serves the DAO's whole lifetime.
     */
    private final EntityInsertionAdapter<PendingDownload> insertAdapter;
    private final EntityDeletionOrUpdateAdapter<PendingDownload> deleteAdapter;
    private final EntityDeletionOrUpdateAdapter<DownloadItemRef> keyDeleteAdapter;
    private final EntityDeletionOrUpdateAdapter<PendingDownload> updateAdapter;
    /**
     * A SharedSQLiteStatement caches one compiled statement. Every acquire() must be paired with
     * release(); otherwise the cached one stays in use and later calls compile a fresh statement
     * each time.
     */
    private final SharedSQLiteStatement clearFailedStatement;
    private final SharedSQLiteStatement clearDeviceFullStatement;
    private final SharedSQLiteStatement markForcedStatement;
    private final SharedSQLiteStatement deleteAllStatement;

    public PendingDownloadRoomDao(final RoomDatabase database) {
        this.database = database;
        // Placeholder positions 1 to 12 follow the column list in createQuery(). Reordering either side
        // without the other writes values into the wrong columns.
        this.insertAdapter = new EntityInsertionAdapter<PendingDownload>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE makes a row that violates a uniqueness constraint get deleted and the
                // new one inserted. Inserting an existing key therefore overwrites that row
                // instead of throwing.
                return "INSERT OR REPLACE INTO `PendingDownload` (`item_id`,`refreshable_id`,`date`,`media_type`,`forced_directory`,`is_manual`,`is_forced`,`is_large_item`,`is_low_priority`,`is_failed`,`is_device_full`,`is_pause_forced`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final PendingDownload pendingDownload) {
                statement.bindLong(1, pendingDownload.getItemId());
                statement.bindLong(2, pendingDownload.getRefreshableId());
                statement.bindLong(3, pendingDownload.getDate());
                // Nullable text columns are bound with bindNull explicitly because bindString does
                // not accept a null value.
                if (pendingDownload.getMediaType() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, pendingDownload.getMediaType());
                }
                if (pendingDownload.getForcedDirectory() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, pendingDownload.getForcedDirectory());
                }
                // Booleans are stored as the integers 1 or 0, the form the readers below decode
                // with != 0.
                statement.bindLong(6, pendingDownload.isManual() ? 1 : 0);
                statement.bindLong(7, pendingDownload.isCompleted() ? 1 : 0);
                statement.bindLong(8, pendingDownload.isLargeItem() ? 1 : 0);
                statement.bindLong(9, pendingDownload.isLowPriority() ? 1 : 0);
                statement.bindLong(10, pendingDownload.isFailed() ? 1 : 0);
                statement.bindLong(11, pendingDownload.isDeviceFull() ? 1 : 0);
                statement.bindLong(12, pendingDownload.isReadyToRun() ? 1 : 0);
            }
        };
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<PendingDownload>(database) {
            @Override
            public String createQuery() {
                // Only the two key columns locate the row, so every other field of the passed
                // entity is ignored.
                return "DELETE FROM `PendingDownload` WHERE `item_id` = ? AND `refreshable_id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final PendingDownload pendingDownload) {
                statement.bindLong(1, pendingDownload.getItemId());
                statement.bindLong(2, pendingDownload.getRefreshableId());
            }
        };
        this.keyDeleteAdapter = new EntityDeletionOrUpdateAdapter<DownloadItemRef>(database) {
            @Override
            public String createQuery() {
                // Same DELETE as the entity adapter, but bound from a DownloadItemRef, so a row
                // can be matched knowing only its item id and refreshable id.
                return "DELETE FROM `PendingDownload` WHERE `item_id` = ? AND `refreshable_id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final DownloadItemRef itemRef) {
                statement.bindLong(1, itemRef.getItemId());
                statement.bindLong(2, itemRef.getRefreshableId());
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<PendingDownload>(database) {
            @Override
            public String createQuery() {
                // UPDATE OR REPLACE rewrites every column of the row matching the key. If the new
                // values collide with a unique constraint held by another row, that other row is
                // removed.
                return "UPDATE OR REPLACE `PendingDownload` SET `item_id` = ?,`refreshable_id` = ?,`date` = ?,`media_type` = ?,`forced_directory` = ?,`is_manual` = ?,`is_forced` = ?,`is_large_item` = ?,`is_low_priority` = ?,`is_failed` = ?,`is_device_full` = ?,`is_pause_forced` = ? WHERE `item_id` = ? AND `refreshable_id` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final PendingDownload pendingDownload) {
                statement.bindLong(1, pendingDownload.getItemId());
                statement.bindLong(2, pendingDownload.getRefreshableId());
                statement.bindLong(3, pendingDownload.getDate());
                if (pendingDownload.getMediaType() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, pendingDownload.getMediaType());
                }
                if (pendingDownload.getForcedDirectory() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, pendingDownload.getForcedDirectory());
                }
                statement.bindLong(6, pendingDownload.isManual() ? 1 : 0);
                statement.bindLong(7, pendingDownload.isCompleted() ? 1 : 0);
                statement.bindLong(8, pendingDownload.isLargeItem() ? 1 : 0);
                statement.bindLong(9, pendingDownload.isLowPriority() ? 1 : 0);
                statement.bindLong(10, pendingDownload.isFailed() ? 1 : 0);
                statement.bindLong(11, pendingDownload.isDeviceFull() ? 1 : 0);
                statement.bindLong(12, pendingDownload.isReadyToRun() ? 1 : 0);
                // Slots 13 and 14 bind the WHERE clause from the same entity. The row is found by
                // its current key, and the key columns are written back with the same values.
                statement.bindLong(13, pendingDownload.getItemId());
                statement.bindLong(14, pendingDownload.getRefreshableId());
            }
        };
        this.clearFailedStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // The WHERE clause limits the update to rows currently set, so the affected-row
                // count covers only rows that actually changed.
                return "UPDATE PendingDownload SET is_failed = 0 WHERE is_failed = 1";
            }
        };
        this.clearDeviceFullStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Resets is_device_full on each row where it is 1; rows holding any other value
                // are left as they are.
                return "UPDATE PendingDownload SET is_device_full = 0 WHERE is_device_full = 1";
            }
        };
        this.markForcedStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // There is no WHERE clause, so every row gets is_forced = 1 whatever its current
                // value.
                return "UPDATE PendingDownload SET is_forced = 1";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Removes every row and leaves the empty table in place.
                return "DELETE FROM PendingDownload";
            }
        };
    }

    public static List<Class<?>> dependencies() {
        // Returns an empty list, so this DAO reports no dependent classes.
        return Collections.emptyList();
    }

    @Override
    public void insert(final PendingDownload pendingDownload) {
        // Room's thread check runs before beginTransaction, so a rejected call never opens a
        // transaction.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        // Every write method below has this shape. endTransaction() in finally runs even when the statement
        // throws, and setTransactionSuccessful() is only reached after the statement returned normally.
        try {
            this.deleteAdapter.handle(pendingDownload);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void update(final PendingDownload pendingDownload) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // handle() runs the UPDATE for this one entity. If no row matches its key, nothing
            // changes and no row is created.
            this.updateAdapter.handle(pendingDownload);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void updateItemRef(final DownloadItemRef itemRef) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.keyDeleteAdapter.handle(itemRef);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void clearAll() {
        this.database.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction and released in finally after
        // endTransaction. The compiled statement therefore goes back to its cache even when the
        // update throws.
        final SupportSQLiteStatement statement = this.clearFailedStatement.acquire();
        this.database.beginTransaction();
        try {
            // executeUpdateDelete returns the number of affected rows, which this method discards.
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.clearFailedStatement.release(statement);
        }
    }

    @Override
    public void pauseAll() {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement statement = this.clearDeviceFullStatement.acquire();
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.clearDeviceFullStatement.release(statement);
        }
    }

    @Override
    public void resumeAll() {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement statement = this.markForcedStatement.acquire();
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.markForcedStatement.release(statement);
        }
    }

    @Override
    public void deleteAllPending() {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement statement = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(statement);
        }
    }

    @Override
    public void insertAll(final Iterable<PendingDownload> iterable) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.deleteAdapter.handleMultiple(iterable);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void removeAll(final Iterable<PendingDownload> iterable) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertAdapter.insert(iterable);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void remove(final PendingDownload pendingDownload) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertAdapter.insert(pendingDownload);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public PendingDownload findByItemAndRefreshable(final long itemId, final int refreshableId) {
        // The second argument is the number of bind slots. The pooled query is released in
        // finally, after the cursor is closed, and must not be used after that.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM PendingDownload WHERE item_id = ? AND refreshable_id = ?", 2);
        query.bindLong(1, itemId);
        query.bindLong(2, refreshableId);
        this.database.assertNotSuspendingTransaction();
        // false reads the cursor directly without copying it into memory, and null supplies no
        // cancellation signal.
        final Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            // Column positions are looked up by name once before any row is read.
            // getColumnIndexOrThrow throws when a column is absent, so a schema mismatch fails
            // here instead of producing wrong data.
            final int itemIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "item_id");
            final int refreshableIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "refreshable_id");
            final int dateColumn = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            final int mediaTypeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "media_type");
            final int forcedDirectoryColumn = CursorUtil.getColumnIndexOrThrow(cursor, "forced_directory");
            final int manualColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_manual");
            final int forcedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_forced");
            final int largeItemColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_large_item");
            final int lowPriorityColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_low_priority");
            final int failedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_failed");
            final int deviceFullColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_device_full");
            final int pauseForcedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_pause_forced");
            PendingDownload result = null;
            // moveToFirst is false when nothing matches, which leaves result null. Only the first
            // row is ever read.
            if (cursor.moveToFirst()) {
                final PendingDownload pendingDownload = new PendingDownload();
                pendingDownload.setItemId(cursor.getLong(itemIdColumn));
                pendingDownload.setRefreshableId(cursor.getInt(refreshableIdColumn));
                pendingDownload.setDate(cursor.getLong(dateColumn));
                String mediaType;
                // A NULL column becomes a Java null on the entity.
                if (cursor.isNull(mediaTypeColumn)) {
                    mediaType = null;
                } else {
                    mediaType = cursor.getString(mediaTypeColumn);
                }
                pendingDownload.setMediaType(mediaType);
                String forcedDirectory;
                if (cursor.isNull(forcedDirectoryColumn)) {
                    forcedDirectory = null;
                } else {
                    forcedDirectory = cursor.getString(forcedDirectoryColumn);
                }
                pendingDownload.setForcedDirectory(forcedDirectory);
                // Flags decode with != 0, so any non-zero stored value reads as true, not only 1.
                pendingDownload.setManual(cursor.getInt(manualColumn) != 0);
                pendingDownload.setForced(cursor.getInt(forcedColumn) != 0);
                pendingDownload.setLargeItem(cursor.getInt(largeItemColumn) != 0);
                pendingDownload.setLowPriority(cursor.getInt(lowPriorityColumn) != 0);
                pendingDownload.setFailed(cursor.getInt(failedColumn) != 0);
                pendingDownload.setDeviceFull(cursor.getInt(deviceFullColumn) != 0);
                pendingDownload.setPauseForced(cursor.getInt(pauseForcedColumn) != 0);
                result = pendingDownload;
            }
            return result;
        } finally {
            cursor.close();
            query.release();
        }
    }

    /** Returns the highest-priority non-failed download whose forced and large-item flags match the given values. */
    @Override
    public PendingDownload findByFlags(final Boolean[] forcedValues, final Boolean[] largeItemValues) {
        // The SQL is assembled per call because each IN list gets one placeholder per array
        // element. Example: forcedValues of length 2 and largeItemValues of length 1 give
        // is_forced IN(?,?) and is_large_item IN(?).
        final StringBuilder builder = StringUtil.newStringBuilder();
        // is_failed = 0 excludes failed rows from the result entirely.
        builder.append("SELECT * FROM PendingDownload WHERE is_failed = 0 AND is_forced IN(");
        final int length = forcedValues.length;
        // An empty array produces IN(), which SQLite accepts and treats as false. The query then
        // returns no row and the method returns null.
        StringUtil.appendPlaceholders(builder, length);
        builder.append(") AND is_large_item IN(");
        final int length2 = largeItemValues.length;
        StringUtil.appendPlaceholders(builder, length2);
        // The ordering picks one row: manual before automatic, then not-low-priority before
        // low-priority, then picture, video, audio, file, then the newest date. Any other
        // media_type, or NULL, makes the CASE yield NULL, which SQLite sorts before 0 in ascending
        // order.
        builder.append(")ORDER BY is_manual DESC, is_low_priority ASC,CASE media_type WHEN 'picture' THEN 0 WHEN 'video' THEN 1 WHEN 'audio' THEN 2 WHEN 'file' THEN 3 END ASC, date DESC LIMIT 1");
        // The slot count is the two array lengths summed; the + 0 adds nothing.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), length + 0 + length2);
        int index = 1;
        // Forced values fill slots 1 through length, in array order.
        for (final Boolean flag : forcedValues) {
            Integer value;
            // A null element binds SQL NULL, which on its own never makes the IN test true.
            if (flag == null) {
                value = null;
            } else {
                value = (flag ? 1 : 0);
            }
            if (value == null) {
                query.bindNull(index);
            } else {
                query.bindLong(index, value);
            }
            ++index;
        }
        // Large-item slots start right after the forced ones. Example: with two forced values,
        // largeItemValues[0] binds slot 3.
        int largeItemIndex = length + 1;
        for (final Boolean flag : largeItemValues) {
            Integer value;
            if (flag == null) {
                value = null;
            } else {
                value = (flag ? 1 : 0);
            }
            if (value == null) {
                query.bindNull(largeItemIndex);
            } else {
                query.bindLong(largeItemIndex, value);
            }
            ++largeItemIndex;
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            final int itemIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "item_id");
            final int refreshableIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "refreshable_id");
            final int dateColumn = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            final int mediaTypeColumn = CursorUtil.getColumnIndexOrThrow(cursor, "media_type");
            final int forcedDirectoryColumn = CursorUtil.getColumnIndexOrThrow(cursor, "forced_directory");
            final int manualColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_manual");
            final int forcedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_forced");
            final int largeItemColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_large_item");
            final int lowPriorityColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_low_priority");
            final int failedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_failed");
            final int deviceFullColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_device_full");
            final int pauseForcedColumn = CursorUtil.getColumnIndexOrThrow(cursor, "is_pause_forced");
            PendingDownload result = null;
            // LIMIT 1 yields at most one row, and the method returns null when none matches.
            if (cursor.moveToFirst()) {
                final PendingDownload pendingDownload = new PendingDownload();
                pendingDownload.setItemId(cursor.getLong(itemIdColumn));
                pendingDownload.setRefreshableId(cursor.getInt(refreshableIdColumn));
                pendingDownload.setDate(cursor.getLong(dateColumn));
                String mediaType;
                if (cursor.isNull(mediaTypeColumn)) {
                    mediaType = null;
                } else {
                    mediaType = cursor.getString(mediaTypeColumn);
                }
                pendingDownload.setMediaType(mediaType);
                String forcedDirectory;
                if (cursor.isNull(forcedDirectoryColumn)) {
                    forcedDirectory = null;
                } else {
                    forcedDirectory = cursor.getString(forcedDirectoryColumn);
                }
                pendingDownload.setForcedDirectory(forcedDirectory);
                pendingDownload.setManual(cursor.getInt(manualColumn) != 0);
                pendingDownload.setForced(cursor.getInt(forcedColumn) != 0);
                pendingDownload.setLargeItem(cursor.getInt(largeItemColumn) != 0);
                pendingDownload.setLowPriority(cursor.getInt(lowPriorityColumn) != 0);
                pendingDownload.setFailed(cursor.getInt(failedColumn) != 0);
                pendingDownload.setDeviceFull(cursor.getInt(deviceFullColumn) != 0);
                pendingDownload.setPauseForced(cursor.getInt(pauseForcedColumn) != 0);
                result = pendingDownload;
            }
            return result;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public Integer countDownloads() {
        // Counts the rows with is_device_full = 1. The zero-slot acquire means there is nothing to
        // bind.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM PendingDownload WHERE is_device_full = 1", 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            Integer value;
            // COUNT(*) always returns one non-null row, so the null branch is reached only if the
            // cursor comes back empty.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                value = cursor.getInt(0);
            } else {
                value = null;
            }
            return value;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public Integer countForcedDownloads() {
        // Counts the rows with is_failed = 1, using the same cursor handling as the device-full
        // count.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM PendingDownload WHERE is_failed = 1", 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            Integer value;
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                value = cursor.getInt(0);
            } else {
                value = null;
            }
            return value;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public Flowable<List<DownloadItemRef>> observeItemRefs() {
        // This query is acquired once per returned Flowable and reused by every rerun of call().
        // It is released only in finalize, when the Callable is garbage collected, so call() must
        // not release it.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT item_id, refreshable_id FROM PendingDownload", 0);
        // createFlowable reruns the Callable and emits a fresh list each time Room reports the
        // PendingDownload table invalidated. false runs the query outside a transaction.
        return RxRoom.createFlowable(this.database, false, new String[] { "PendingDownload" }, new Callable<List<DownloadItemRef>>() {
            @Override
            public List<DownloadItemRef> call() throws Exception {
                final Cursor cursor = DBUtil.query(PendingDownloadRoomDao.this.database, query, false, null);
                try {
                    // The list is sized to the row count up front. An empty table yields an empty
                    // list, not null.
                    final List<DownloadItemRef> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        final DownloadItemRef itemRef = new DownloadItemRef();
                        // Columns are read by position 0 and 1, matching the SELECT order item_id,
                        // refreshable_id.
                        itemRef.setItemId(cursor.getLong(0));
                        itemRef.setRefreshableId(cursor.getInt(1));
                        list.add(itemRef);
                    }
                    return list;
                } finally {
                    cursor.close();
                }
            }

            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    @Override
    public Flowable<Integer> observeCount() {
        // Same lifetime rule as observeItemRefs: the query lives until finalize and is reused on
        // every rerun.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM PendingDownload", 0);
        return RxRoom.createFlowable(this.database, false, new String[] { "PendingDownload" }, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                final Cursor cursor = DBUtil.query(PendingDownloadRoomDao.this.database, query, false, null);
                try {
                    Integer value;
                    // COUNT(*) gives one row, so this normally emits a number, including 0 for an
                    // empty table.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        value = cursor.getInt(0);
                    } else {
                        value = null;
                    }
                    return value;
                } finally {
                    cursor.close();
                }
            }

            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    /**
     * Static accessor that exposes the private database field to code in the same package.
     */
    static RoomDatabase getDatabase(final PendingDownloadRoomDao pendingDownloadRoomDao) {
        return pendingDownloadRoomDao.database;
    }
}

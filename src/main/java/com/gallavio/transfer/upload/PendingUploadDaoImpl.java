/*
 * Stores upload queue rows in the PendingUpload table through Room and reads them back. The
 * constructor builds three kinds of writer. One insert-or-replace adapter writes whole rows. A
 * delete adapter and an update adapter find a row by item_id plus refreshable_id. Six reusable
 * statements each clear one flag column in every row, set is_forced in every row, or delete every
 * row. Each write method runs in its own transaction. Each read binds its arguments into a pooled
 * query, copies the first cursor row into a PendingUpload field by field, and closes the cursor
 * and releases the query in a finally block; observeCount instead returns a Flowable that reruns
 * its query whenever the table changes.
 */
package com.gallavio.transfer.upload;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.rxjava3.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class PendingUploadDaoImpl extends UploadQueue {
  /**
   * Every adapter and statement below is bound to this database, and the methods use it to open
   * transactions and run queries.
   */
  private final RoomDatabase __db;
  /**
   * Writes all thirteen columns with INSERT OR REPLACE, so a row that conflicts with a table
   * constraint is replaced instead of making the insert fail.
   */
  private final EntityInsertionAdapter<PendingUpload> __insertionAdapterOfPendingUpload;
  private final EntityDeletionOrUpdateAdapter<PendingUpload> __deletionAdapterOfPendingUpload;
  private final EntityDeletionOrUpdateAdapter<PendingUpload> __updateAdapterOfPendingUpload;
  /**
   * Each shared statement is compiled once. acquire hands back the cached statement when no other
   * caller holds it, and release must follow so the next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetFailedFalse;
  private final SharedSQLiteStatement __preparedStmtOfSetServerFullFalse;
  private final SharedSQLiteStatement __preparedStmtOfSetMandatoryEmailFalse;
  private final SharedSQLiteStatement __preparedStmtOfSetTermsFalse;
  private final SharedSQLiteStatement __preparedStmtOfSetForced;
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PendingUploadDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPendingUpload = new EntityInsertionAdapter<PendingUpload>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the bind indices 1 to 13 in bind below, so adding or moving
        // a column means changing both places.
        return "INSERT OR REPLACE INTO `PendingUpload` (`item_id`,`refreshable_id`,`date`,`media_type`,`is_manual`,`is_forced`,`is_large_item`,`is_low_priority`,`is_failed`,`is_server_full`,`is_pause_forced`,`is_mandatory_email_not_set`,`is_terms_and_condition_not_accepted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final PendingUpload value) {
        stmt.bindLong(1, value.getItemId());
        stmt.bindLong(2, value.getRefreshableId());
        stmt.bindLong(3, value.getDate());
        // A null media type is bound as SQL NULL because bindString does not accept null; the read
        // paths turn NULL back into a null String.
        if (value.getMediaType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMediaType());
        }
        // Booleans are stored as 0 or 1, and the read paths treat any non-zero value as true.
        final int _tmp = value.isManual() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        // Column 6 (is_forced) takes isCompleted() and column 11 (is_pause_forced) takes
        // isReadyToRun(); the read paths load these two columns through setForced and
        // setPauseForced.
        final int _tmp_1 = value.isCompleted() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2 = value.isLargeItem() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        final int _tmp_3 = value.isLowPriority() ? 1 : 0;
        stmt.bindLong(8, _tmp_3);
        final int _tmp_4 = value.isFailed() ? 1 : 0;
        stmt.bindLong(9, _tmp_4);
        final int _tmp_5 = value.isServerFull() ? 1 : 0;
        stmt.bindLong(10, _tmp_5);
        final int _tmp_6 = value.isReadyToRun() ? 1 : 0;
        stmt.bindLong(11, _tmp_6);
        final int _tmp_7 = value.isEmailNotSet() ? 1 : 0;
        stmt.bindLong(12, _tmp_7);
        final int _tmp_8 = value.isTermsNotAccepted() ? 1 : 0;
        stmt.bindLong(13, _tmp_8);
      }
    };
    this.__deletionAdapterOfPendingUpload = new EntityDeletionOrUpdateAdapter<PendingUpload>(__db) {
      @Override
      public String createQuery() {
        // The delete needs both ids to match, so a row with the same item_id under a different
        // refreshable_id stays.
        return "DELETE FROM `PendingUpload` WHERE `item_id` = ? AND `refreshable_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final PendingUpload value) {
        stmt.bindLong(1, value.getItemId());
        stmt.bindLong(2, value.getRefreshableId());
      }
    };
    this.__updateAdapterOfPendingUpload = new EntityDeletionOrUpdateAdapter<PendingUpload>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, if the new key values clash with another row, that row is removed and
        // this one is written.
        return "UPDATE OR REPLACE `PendingUpload` SET `item_id` = ?,`refreshable_id` = ?,`date` = ?,`media_type` = ?,`is_manual` = ?,`is_forced` = ?,`is_large_item` = ?,`is_low_priority` = ?,`is_failed` = ?,`is_server_full` = ?,`is_pause_forced` = ?,`is_mandatory_email_not_set` = ?,`is_terms_and_condition_not_accepted` = ? WHERE `item_id` = ? AND `refreshable_id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final PendingUpload value) {
        stmt.bindLong(1, value.getItemId());
        stmt.bindLong(2, value.getRefreshableId());
        stmt.bindLong(3, value.getDate());
        if (value.getMediaType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMediaType());
        }
        final int _tmp = value.isManual() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final int _tmp_1 = value.isCompleted() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2 = value.isLargeItem() ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        final int _tmp_3 = value.isLowPriority() ? 1 : 0;
        stmt.bindLong(8, _tmp_3);
        final int _tmp_4 = value.isFailed() ? 1 : 0;
        stmt.bindLong(9, _tmp_4);
        final int _tmp_5 = value.isServerFull() ? 1 : 0;
        stmt.bindLong(10, _tmp_5);
        final int _tmp_6 = value.isReadyToRun() ? 1 : 0;
        stmt.bindLong(11, _tmp_6);
        final int _tmp_7 = value.isEmailNotSet() ? 1 : 0;
        stmt.bindLong(12, _tmp_7);
        final int _tmp_8 = value.isTermsNotAccepted() ? 1 : 0;
        stmt.bindLong(13, _tmp_8);
        // Indices 14 and 15 feed the WHERE clause. They take the same ids as indices 1 and 2, so
        // the row is found by the entity's own key and its key columns are rewritten with the same
        // values.
        stmt.bindLong(14, value.getItemId());
        stmt.bindLong(15, value.getRefreshableId());
      }
    };
    this.__preparedStmtOfSetFailedFalse = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only rows now at 1 are rewritten, and each of the four flag-clearing statements follows
        // this pattern.
        final String _query = "UPDATE PendingUpload SET is_failed = 0 WHERE is_failed = 1";
        return _query;
      }
    };
    this.__preparedStmtOfSetServerFullFalse = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE PendingUpload SET is_server_full = 0 WHERE is_server_full = 1";
        return _query;
      }
    };
    this.__preparedStmtOfSetMandatoryEmailFalse = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE PendingUpload SET is_mandatory_email_not_set = 0 WHERE is_mandatory_email_not_set = 1";
        return _query;
      }
    };
    this.__preparedStmtOfSetTermsFalse = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE PendingUpload SET is_terms_and_condition_not_accepted = 0 WHERE is_terms_and_condition_not_accepted = 1";
        return _query;
      }
    };
    this.__preparedStmtOfSetForced = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row is written, including rows already at 1.
        final String _query = "UPDATE PendingUpload SET is_forced = 1";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Empties the table; the caller wraps the statement in a transaction like the other
        // writers.
        final String _query = "DELETE FROM PendingUpload";
        return _query;
      }
    };
  }

  /**
   * Room asks for this list; it is empty because every column maps to a primitive or String.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void clear() {
    // Room throws here if this thread holds a suspending transaction, so a blocking call cannot
    // run inside it.
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfSetForced.acquire();
    // The order is acquire, begin, execute, mark successful. endTransaction commits only if
    // setTransactionSuccessful was reached and otherwise rolls back, and the statement is released
    // in both cases.
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfSetForced.release(_stmt);
    }
  }

  @Override
  public void add(final PendingUpload pendingUpload) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      this.__deletionAdapterOfPendingUpload.handle(pendingUpload);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void reset() {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void addAll(final Iterable<PendingUpload> pendingUploads) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      this.__deletionAdapterOfPendingUpload.handleMultiple(pendingUploads);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public PendingUpload findUpload(final long itemId, final int refreshableId) {
    final String _sql = "SELECT * FROM PendingUpload WHERE item_id = ? AND refreshable_id = ?";
    // Borrows a pooled query with two argument slots; the finally block releases it back to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, itemId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, refreshableId);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow throws IllegalArgumentException if the result has no such column, so
      // a schema mismatch fails here rather than later with a wrong read.
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
      final int _cursorIndexOfRefreshableId = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshable_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final int _cursorIndexOfIsManual = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manual");
      final int _cursorIndexOfIsForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
      final int _cursorIndexOfLargeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "is_large_item");
      final int _cursorIndexOfLowPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "is_low_priority");
      final int _cursorIndexOfIsFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "is_failed");
      final int _cursorIndexOfServerFull = CursorUtil.getColumnIndexOrThrow(_cursor, "is_server_full");
      final int _cursorIndexOfPauseForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pause_forced");
      final int _cursorIndexOfMandatoryEmailNotSet = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory_email_not_set");
      final int _cursorIndexOfTermsAndConditionNotAccepted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_terms_and_condition_not_accepted");
      final PendingUpload _result;
      // Only the first row is read; with no match _result stays null.
      if (_cursor.moveToFirst()) {
        _result = new PendingUpload();
        final long _tmpItemId;
        _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
        _result.setItemId(_tmpItemId);
        final int _tmpRefreshableId;
        _tmpRefreshableId = _cursor.getInt(_cursorIndexOfRefreshableId);
        _result.setRefreshableId(_tmpRefreshableId);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        _result.setDate(_tmpDate);
        final String _tmpMediaType;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        _result.setMediaType(_tmpMediaType);
        final boolean _tmpManual;
        _tmpManual = _cursor.getInt(_cursorIndexOfIsManual) != 0;
        _result.setManual(_tmpManual);
        final boolean _tmpIsForced;
        _tmpIsForced = _cursor.getInt(_cursorIndexOfIsForced) != 0;
        _result.setForced(_tmpIsForced);
        final boolean _tmpIsLargeItem;
        _tmpIsLargeItem = _cursor.getInt(_cursorIndexOfLargeItem) != 0;
        _result.setLargeItem(_tmpIsLargeItem);
        final boolean _tmpLowPriority;
        _tmpLowPriority = _cursor.getInt(_cursorIndexOfLowPriority) != 0;
        _result.setLowPriority(_tmpLowPriority);
        final boolean _tmpIsFailed;
        _tmpIsFailed = _cursor.getInt(_cursorIndexOfIsFailed) != 0;
        _result.setFailed(_tmpIsFailed);
        final boolean _tmpServerFull;
        _tmpServerFull = _cursor.getInt(_cursorIndexOfServerFull) != 0;
        _result.setServerFull(_tmpServerFull);
        final boolean _tmpPauseForced;
        _tmpPauseForced = _cursor.getInt(_cursorIndexOfPauseForced) != 0;
        _result.setPauseForced(_tmpPauseForced);
        final boolean _tmpMandatoryEmailNotSet;
        _tmpMandatoryEmailNotSet = _cursor.getInt(_cursorIndexOfMandatoryEmailNotSet) != 0;
        _result.setEmailNotSet(_tmpMandatoryEmailNotSet);
        final boolean _tmpTermsAndConditionNotAccepted;
        _tmpTermsAndConditionNotAccepted = _cursor.getInt(_cursorIndexOfTermsAndConditionNotAccepted) != 0;
        _result.setTermsNotAccepted(_tmpTermsAndConditionNotAccepted);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PendingUpload buildUpload(final Boolean[] forced, final Boolean[] largeItem) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Rows with is_failed, is_mandatory_email_not_set or is_terms_and_condition_not_accepted set
    // are left out. is_server_full is not part of the filter.
    _stringBuilder.append("SELECT * FROM PendingUpload WHERE is_failed = 0 AND is_mandatory_email_not_set = 0 AND is_terms_and_condition_not_accepted = 0 AND is_forced IN(");
    final int _inputSize = forced.length;
    // Appends one "?" per array element, separated by commas, so the number of placeholders always
    // matches the number of bindings below.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND is_large_item IN(");
    final int _inputSize_1 = largeItem.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
    // Ranking works as follows. is_pause_forced rows come first, then is_manual rows, then rows
    // that are not low priority. Media type then sorts picture, video, audio, file; any other
    // value gives NULL, which sorts first in ascending order. The newest date comes next, and
    // LIMIT 1 keeps only the top row.
    _stringBuilder.append(")ORDER BY is_pause_forced DESC, is_manual DESC, is_low_priority ASC,CASE media_type WHEN 'picture' THEN 0 WHEN 'video' THEN 1 WHEN 'audio' THEN 2 WHEN 'file' THEN 3 END ASC, date DESC LIMIT 1");
    final String _sql = _stringBuilder.toString();
    // _argCount must equal the total number of placeholders, or binding past the end fails.
    final int _argCount = 0 + _inputSize + _inputSize_1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Boolean _item : forced) {
      final Integer _tmp;
      // A null element is bound as NULL. In SQL, NULL never equals anything, so that element
      // matches no row.
      if (_item == null) {
        _tmp = null;
      } else {
        _tmp = _item ? 1 : 0;
      }
      if (_tmp == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _tmp);
      }
      _argIndex ++;
    }
    // The largeItem values start right after the forced values; with three forced elements they
    // begin at index 4.
    _argIndex = 1 + _inputSize;
    for (Boolean _item_1 : largeItem) {
      final Integer _tmp_1;
      if (_item_1 == null) {
        _tmp_1 = null;
      } else {
        _tmp_1 = _item_1 ? 1 : 0;
      }
      if (_tmp_1 == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _tmp_1);
      }
      _argIndex ++;
    }
    // The check comes after binding and before the query runs.
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
    try {
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
      final int _cursorIndexOfRefreshableId = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshable_id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
      final int _cursorIndexOfIsManual = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manual");
      final int _cursorIndexOfIsForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
      final int _cursorIndexOfLargeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "is_large_item");
      final int _cursorIndexOfLowPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "is_low_priority");
      final int _cursorIndexOfIsFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "is_failed");
      final int _cursorIndexOfServerFull = CursorUtil.getColumnIndexOrThrow(_cursor, "is_server_full");
      final int _cursorIndexOfPauseForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pause_forced");
      final int _cursorIndexOfMandatoryEmailNotSet = CursorUtil.getColumnIndexOrThrow(_cursor, "is_mandatory_email_not_set");
      final int _cursorIndexOfTermsAndConditionNotAccepted = CursorUtil.getColumnIndexOrThrow(_cursor, "is_terms_and_condition_not_accepted");
      final PendingUpload _result;
      if (_cursor.moveToFirst()) {
        _result = new PendingUpload();
        final long _tmpItemId;
        _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
        _result.setItemId(_tmpItemId);
        final int _tmpRefreshableId;
        _tmpRefreshableId = _cursor.getInt(_cursorIndexOfRefreshableId);
        _result.setRefreshableId(_tmpRefreshableId);
        final long _tmpDate;
        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
        _result.setDate(_tmpDate);
        final String _tmpMediaType;
        if (_cursor.isNull(_cursorIndexOfMediaType)) {
          _tmpMediaType = null;
        } else {
          _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
        }
        _result.setMediaType(_tmpMediaType);
        final boolean _tmpManual;
        _tmpManual = _cursor.getInt(_cursorIndexOfIsManual) != 0;
        _result.setManual(_tmpManual);
        final boolean _tmpIsForced;
        _tmpIsForced = _cursor.getInt(_cursorIndexOfIsForced) != 0;
        _result.setForced(_tmpIsForced);
        final boolean _tmpIsLargeItem;
        _tmpIsLargeItem = _cursor.getInt(_cursorIndexOfLargeItem) != 0;
        _result.setLargeItem(_tmpIsLargeItem);
        final boolean _tmpLowPriority;
        _tmpLowPriority = _cursor.getInt(_cursorIndexOfLowPriority) != 0;
        _result.setLowPriority(_tmpLowPriority);
        final boolean _tmpIsFailed;
        _tmpIsFailed = _cursor.getInt(_cursorIndexOfIsFailed) != 0;
        _result.setFailed(_tmpIsFailed);
        final boolean _tmpServerFull;
        _tmpServerFull = _cursor.getInt(_cursorIndexOfServerFull) != 0;
        _result.setServerFull(_tmpServerFull);
        final boolean _tmpPauseForced;
        _tmpPauseForced = _cursor.getInt(_cursorIndexOfPauseForced) != 0;
        _result.setPauseForced(_tmpPauseForced);
        final boolean _tmpMandatoryEmailNotSet;
        _tmpMandatoryEmailNotSet = _cursor.getInt(_cursorIndexOfMandatoryEmailNotSet) != 0;
        _result.setEmailNotSet(_tmpMandatoryEmailNotSet);
        final boolean _tmpTermsAndConditionNotAccepted;
        _tmpTermsAndConditionNotAccepted = _cursor.getInt(_cursorIndexOfTermsAndConditionNotAccepted) != 0;
        _result.setTermsNotAccepted(_tmpTermsAndConditionNotAccepted);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void remove(final PendingUpload pendingUpload) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      this.__insertionAdapterOfPendingUpload.insert(pendingUpload);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void removeAll(final Iterable<PendingUpload> pendingUploads) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      this.__insertionAdapterOfPendingUpload.insert(pendingUploads);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void pauseAll() {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfSetFailedFalse.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfSetFailedFalse.release(_stmt);
    }
  }

  @Override
  public void resumeAll() {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfSetMandatoryEmailFalse.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfSetMandatoryEmailFalse.release(_stmt);
    }
  }

  @Override
  public void start() {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfSetServerFullFalse.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfSetServerFullFalse.release(_stmt);
    }
  }

  @Override
  public void stop() {
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfSetTermsFalse.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfSetTermsFalse.release(_stmt);
    }
  }

  @Override
  public void update(final PendingUpload pendingUpload) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      this.__updateAdapterOfPendingUpload.handle(pendingUpload);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public io.reactivex.rxjava3.core.Flowable<Integer> observeCount() {
    final String _sql = "SELECT COUNT(*) FROM PendingUpload";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false argument means the query is not wrapped in a transaction. The callable runs again
    // on every change, so the pooled query is kept for all runs instead of being released after
    // each one.
    return RxRoom.createFlowable(__db, false, new String[]{"PendingUpload"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields exactly one non-null row, so an empty table gives 0, not null.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is returned only when the callable is garbage-collected, because each
        // emission reuses it.
        _statement.release();
      }
    });
  }

  @Override
  public Integer pendingCount() {
    final String _sql = "SELECT COUNT(*) FROM PendingUpload WHERE is_failed = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
    try {
      final Integer _result;
      if (_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer failedCount() {
    final String _sql = "SELECT COUNT(*) FROM PendingUpload WHERE is_mandatory_email_not_set = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
    try {
      final Integer _result;
      if (_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer forcedCount() {
    final String _sql = "SELECT COUNT(*) FROM PendingUpload WHERE is_server_full = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
    try {
      final Integer _result;
      if (_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer pausedCount() {
    final String _sql = "SELECT COUNT(*) FROM PendingUpload WHERE is_terms_and_condition_not_accepted = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.__db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
    try {
      final Integer _result;
      if (_cursor.moveToFirst()) {
        final Integer _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}

/*
 * Stores AlterableTable records in an SQLite database obtained from LabelDatabaseHelper. Every
 * data operation goes through db(), which opens the database lazily, so callers need not call open
 * first. Records become ContentValues for insert and update, TableFilter.toSql supplies WHERE
 * clauses, and queries come back wrapped in CursorValueReader. A batch maps onto an SQLite
 * transaction: beginBatch, commitBatch, then endBatch, which commits only if commitBatch ran
 * before it.
 */
package sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.gallavio.client.storage.AlterableTable;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.client.storage.TableSchema;
import com.gallavio.dal.LabelDatabaseHelper;

import java.io.IOException;
import java.util.Map;

/**
 * A Table kept in a SQLite database of the app (LabelDatabaseHelper), created on open when it does
 * not exist yet. Column types: 0 text, 1 integer, 2 case-insensitive text. An integer key is
 * assigned by SQLite on insert and written back into the inserted record.
 */
public class SqliteTable extends AlterableTable {

    private final Context context;
    private final String dbName;
    private SQLiteDatabase db;

    public SqliteTable(Context context, String dbName, String tableName, String[] columnNames,
                       int[] columnTypes, int keyIndex) {
        // The key is an auto key exactly when the key column has type 1 (integer). For example,
        // types {1, 0} with key 0 give an auto key.
        super(tableName, columnNames, columnTypes, keyIndex, columnTypes[keyIndex] == 1);
        this.context = context;
        this.dbName = dbName;
    }

    /**
     * The table is created when missing and kept when it exists: columns added in later versions
     * are added by the upgraders (addColumn), so update asks for nothing more here.
     */
    public SqliteTable(Context context, String dbName, String tableName, String[] columnNames,
                       int[] columnTypes, int keyIndex, boolean update) {
        this(context, dbName, tableName, columnNames, columnTypes, keyIndex);
    }

    @Override
    public synchronized void open() throws IOException {
        // open returns early when the database is already open, and opens again if it was closed
        // elsewhere.
        if (db != null && db.isOpen()) {
            return;
        }
        try {
            LabelDatabaseHelper helper = LabelDatabaseHelper.getInstance(context, dbName);
            db = helper.getWritableDatabase();
            // createTable runs on each real open and leaves an existing table in place.
            helper.createTable(db, this);
        } catch (SQLException e) {
            // SQLException is unchecked; it is wrapped so that callers get an IOException naming
            // the table.
            throw new IOException("Cannot open table " + getName(), e);
        }
    }

    private SQLiteDatabase db() throws IOException {
        open();
        return db;
    }

    private String keyColumn() {
        return getColumnName(getKeyIndex());
    }

    private ContentValues toValues(Record rec) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < getColumnCount(); i++) {
            Object value = rec.getValue(i);
            // Leaving out a null auto key lets SQLite assign the rowid. A null key in a table
            // without an auto key is written as NULL instead.
            if (i == getKeyIndex() && value == null && schema.isAutoKey()) {
                continue;
            }
            if (value == null) {
                values.putNull(getColumnName(i));
            } else if (value instanceof Long || value instanceof Integer) {
                values.put(getColumnName(i), ((Number) value).longValue());
            } else if (value instanceof Double || value instanceof Float) {
                values.put(getColumnName(i), ((Number) value).doubleValue());
            } else {
                values.put(getColumnName(i), value.toString());
            }
        }
        return values;
    }

    @Override
    protected void doInsert(Record rec) throws IOException, ConstraintViolationException {
        try {
            // insertOrThrow raises SQLException on failure instead of returning -1.
            long rowId = db().insertOrThrow(getName(), null, toValues(rec));
            // The rowid is written back only when the caller left the key null. For example, if
            // SQLite assigns 42, the record's key becomes 42.
            if (rec.isNull(getKeyIndex()) && schema.isAutoKey()) {
                rec.setLong(getKeyIndex(), rowId);
            }
        } catch (SQLiteConstraintException e) {
            // Any constraint failure is reported against the key index, whichever column caused
            // it.
            throw new ConstraintViolationException(e.getMessage(), getKeyIndex());
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void doUpdate(Record rec) throws IOException, ConstraintViolationException {
        // An update record carries only the columns to change (newRecordForKey + the set ones): unset columns keep theirs.
        ContentValues values = toValues(rec);
        // Because null-valued columns are dropped, an update can never set a column to NULL.
        values.keySet().removeIf(column -> values.get(column) == null);
        try {
            // If no row matches the key, nothing changes and no error is raised; the row count is
            // discarded.
            db().update(getName(), values, keyColumn() + "=?",
                    new String[] {String.valueOf(rec.getKey())});
        } catch (SQLiteConstraintException e) {
            throw new ConstraintViolationException(e.getMessage(), getKeyIndex());
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void doDelete(Object key) throws IOException {
        // Deleting a key that is absent is silent.
        db().delete(getName(), keyColumn() + "=?", new String[] {String.valueOf(key)});
    }

    @Override
    protected int doDeleteWhere(TableFilter query) throws IOException {
        TableFilter.SqlClause clause = query.toSql(this);
        // A filter with no clause gives a null WHERE, which deletes every row. The returned value
        // is the number of rows removed.
        return db().delete(getName(), clause == null ? null : clause.getSql(),
                clause == null ? null : clause.getArgs());
    }

    @Override
    public Cursor2 queryRecords(TableFilter filter, int limit, boolean readOnly, int offset,
                                boolean delete) throws IOException {
        // These stay null when there is no filter, which means every column, no WHERE, no grouping
        // and SQLite's own order.
        String[] columns = null;
        String selection = null;
        String[] args = null;
        String orderBy = null;
        String groupBy = null;
        if (filter != null) {
            columns = filter.getColumns();
            TableFilter.SqlClause clause = filter.toSql(this);
            if (clause != null) {
                selection = clause.getSql();
                args = clause.getArgs();
            }
            if (filter.hasOrder()) {
                // The ordering is the column followed by the direction, for example "date DESC".
                orderBy = filter.getOrderBy() + " " + filter.getOrderDirection();
            }
            groupBy = filter.getGroupBy();
        }
        String limitClause = null;
        if (limit > 0) {
            // A limit of 0 or less means no limit, and the offset is then ignored. For example,
            // limit 20 with offset 40 gives "40,20", and with offset 0 it gives "20".
            limitClause = offset > 0 ? offset + "," + limit : String.valueOf(limit);
        }
        // The filter's values map columns to their SQL (e.g. "id AS _id"); its aggregate is one more column.
        boolean projected = filter != null && (filter.getValues() != null || filter.hasAggregate());
        if (projected) {
            java.util.List<String> sql = new java.util.ArrayList<>();
            // With an aggregate but no columns, only the aggregate is selected.
            for (String column : columns == null ? new String[0] : columns) {
                // A column missing from the values map is selected as-is.
                sql.add(filter.getValues() == null ? column : filter.getValues().getOrDefault(column, column));
            }
            if (filter.hasAggregate()) {
                sql.add(filter.getAggregate());
            }
            columns = sql.toArray(new String[0]);
        }
        Cursor cursor = db().query(getName(), columns, selection, args, groupBy, null, orderBy,
                limitClause);
        if (projected) {
            // Projected rows take their schema from the cursor's columns, because aliases and
            // aggregates are not columns of this table.
            return new CursorValueReader(cursor);
        }
        // projectColumns narrows the schema to the requested columns, so each Record lines up with
        // the cursor.
        TableSchema cursorSchema = columns == null ? schema : schema.projectColumns(columns);
        return new CursorValueReader(cursor, cursorSchema);
    }

    /**
     * Callers pass, after the selection arguments, the tables to read (null for this table),
     * then group by, having, order and limit.
     */
    @Override
    public Cursor2 searchRecords(String[] columns, Map<String, String> filters, String selection,
                                 String[] selectionArgs, String groupBy, String having,
                                 String orderBy, String limit, String distinct, boolean readOnly)
            throws IOException {
        // The result is rewrapped with a schema built from the cursor's own column names, its
        // first column as key.
        Cursor cursor = (Cursor) searchRecordsAsObject(columns, filters, selection, selectionArgs,
                groupBy, having, orderBy, limit, distinct, readOnly);
        return new CursorValueReader(cursor);
    }

    @Override
    public Object searchRecordsAsObject(String[] columns, Map<String, String> filters,
                                        String selection, String[] selectionArgs, String groupBy,
                                        String having, String orderBy, String limit,
                                        String distinct, boolean readOnly) throws IOException {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Through SQLiteQueryBuilder's argument order, the groupBy parameter names the tables,
        // having fills GROUP BY, orderBy fills HAVING, limit fills ORDER BY, and distinct fills
        // LIMIT. A null groupBy means this table alone.
        builder.setTables(groupBy == null ? getName() : groupBy);
        if (filters != null) {
            // The projection map renames the requested columns, for example "_id" to "id AS _id".
            builder.setProjectionMap(filters);
        }
        // Over a join with no columns named, this table's own (a "*" would give two "_id" columns)
        return builder.query(db(), columns == null && groupBy != null && !groupBy.equals(getName()) ? new String[] {getName() + ".*"} : columns,
                selection, selectionArgs, having, orderBy, limit,
                distinct);
    }

    @Override
    public int getMaxValue(String columnName) throws IOException {
        // The MAX result is narrowed to int, so values beyond the int range are truncated.
        return (int) DatabaseUtils.longForQuery(db(),
                "SELECT MAX(" + columnName + ") FROM " + getName(), null);
    }

    @Override
    public long getAggregate(String aggregate, String what) throws IOException {
        // Both arguments go into the SQL as given; for example, ("SUM", "size") runs SELECT
        // SUM(size) FROM the table.
        return DatabaseUtils.longForQuery(db(),
                "SELECT " + aggregate + "(" + what + ") FROM " + getName(), null);
    }

    @Override
    public int count() throws IOException {
        // Counts every row, and the count is narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(db(), getName());
    }

    @Override
    public void beginBatch() throws IOException {
        // SQLite transactions belong to the calling thread, so commitBatch and endBatch must run
        // on this same thread.
        db().beginTransaction();
    }

    @Override
    public void commitBatch() throws IOException {
        // This only marks the transaction as successful; the commit happens in endBatch. Without
        // this call, endBatch rolls back.
        db().setTransactionSuccessful();
    }

    @Override
    public void endBatch() throws IOException {
        // The field is read directly rather than through db(), so ending a batch never opens the
        // database. It does nothing when the current thread has no transaction.
        if (db != null && db.inTransaction()) {
            db.endTransaction();
        }
    }

    @Override
    public void executeSql(String sql) throws IOException {
        try {
            // execSQL suits statements that return no rows. Its failures reach callers as
            // IOException.
            db().execSQL(sql);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }
}

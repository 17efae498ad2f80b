package sqlite;

import android.database.Cursor;

import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.TableSchema;

/**
 * Reads the rows of a SQLite cursor as Records of a table schema. Each schema column takes the
 * cursor column of the same name (null when the cursor lacks it); integers are read as Longs,
 * anything else as Strings.
 */
public class CursorValueReader implements Cursor2 {

    private final Cursor cursor;
    private final TableSchema schema;

    public CursorValueReader(Cursor cursor, TableSchema schema) {
        this.cursor = cursor;
        this.schema = schema;
    }

    /** A reader whose schema is the cursor's own columns, the first one as key. */
    public CursorValueReader(Cursor cursor) {
        this(cursor, schemaOf(cursor));
    }

    private static TableSchema schemaOf(Cursor cursor) {
        String[] names = cursor.getColumnNames();
        return new TableSchema(null, names, new int[names.length], null, 0, false);
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public void close() {
        cursor.close();
    }

    @Override
    public boolean hasMoreElements() {
        return !cursor.isClosed() && cursor.getCount() > 0 && !cursor.isLast() && !cursor.isAfterLast();
    }

    @Override
    public Record nextElement() {
        if (!cursor.moveToNext()) {
            return null;
        }
        Record record = new Record(schema);
        for (int i = 0; i < schema.getColumnCount(); i++) {
            int column = cursor.getColumnIndex(schema.getColumnName(i));
            if (column < 0 || cursor.isNull(column)) {
                continue;
            }
            if (cursor.getType(column) == Cursor.FIELD_TYPE_INTEGER) {
                record.setLong(i, cursor.getLong(column));
            } else {
                record.setString(i, cursor.getString(column));
            }
        }
        return record;
    }
}

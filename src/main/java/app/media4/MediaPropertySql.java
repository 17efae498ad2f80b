package app.media4;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.altarel.IMP.medialibrary.MediaObject;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.util.URL;

import java.lang.reflect.Constructor;
import java.util.Date;

/**
 * Moves property values between media objects and the rows of medialibrary.db. A column's type
 * code (MediaPropertyKey.position) gives the Java type of its value: 0 String, 1 Integer, 2 Long,
 * 3 Double, 4 Float (stored as a double), 5 URL (stored as its text), 6 Date (stored as
 * milliseconds), 7 byte[].
 */
public final class MediaPropertySql {

    private MediaPropertySql() {
    }

    /**
     * Makes an entity of the given class from a row, through its (id, dirty, values, changed
     * properties) constructor.
     */
    public static MediaObject createModel(Class<?> entityClass, long objectID, boolean isNew, PropertyMap values, PropertySet changed) throws ReflectiveOperationException {
        Constructor<?> constructor = entityClass.getConstructor(long.class, boolean.class, PropertyMap.class, PropertySet.class);
        return (MediaObject) constructor.newInstance(objectID, isNew, values, changed != null ? changed : new PropertySet(8));
    }

    /**
     * The row id of the cursor's current row.
     */
    public static long getLongColumn(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(MediaDatabaseSchema.idProperty.getColumnName()));
    }

    /**
     * Reads the current row's columns into the map; NULL columns are left out.
     */
    public static void fillFromCursor(Cursor cursor, PropertyMap values, MediaPropertyKey[] keys) {
        for (MediaPropertyKey key : keys) {
            if (key.property == null || key.isDefault) {
                continue;
            }
            int index = cursor.getColumnIndex(key.name);
            if (index < 0 || cursor.isNull(index)) {
                continue;
            }
            values.put(key.property, readValue(cursor, index, key.position));
        }
    }

    private static Object readValue(Cursor cursor, int index, int type) {
        switch (type) {
            case 1:
                return cursor.getInt(index);
            case 2:
                return cursor.getLong(index);
            case 3:
                return cursor.getDouble(index);
            case 4:
                return (float) cursor.getDouble(index);
            case 5:
                return new URL(cursor.getString(index));
            case 6:
                return new Date(cursor.getLong(index));
            case 7:
                return cursor.getBlob(index);
            default:
                return cursor.getString(index);
        }
    }

    /**
     * The values of an entity as the columns of its table; a property without a value becomes
     * NULL. The id column is not written.
     */
    public static ContentValues toContentValues(PropertyMap values, long objectKey, NamedTable table) {
        ContentValues result = new ContentValues(table.columns.length);
        for (MediaPropertyKey key : table.columns) {
            if (key.property == null || key.isDefault) {
                continue;
            }
            Object value = values.get(key.property);
            if (value == null) {
                result.putNull(key.name);
                continue;
            }
            switch (key.position) {
                case 1:
                case 2:
                    result.put(key.name, ((Number) value).longValue());
                    break;
                case 3:
                case 4:
                    result.put(key.name, ((Number) value).doubleValue());
                    break;
                case 5:
                    result.put(key.name, value instanceof URL ? ((URL) value).getSpec() : value.toString());
                    break;
                case 6:
                    result.put(key.name, value instanceof Date ? ((Date) value).getTime() : ((Number) value).longValue());
                    break;
                case 7:
                    result.put(key.name, (byte[]) value);
                    break;
                default:
                    result.put(key.name, value.toString());
                    break;
            }
        }
        return result;
    }

    /**
     * The value as an SQL literal for the column's type.
     */
    public static String toSqlString(Object value, MediaPropertyKey key) {
        if (value == null) {
            return "NULL";
        }
        switch (key.position) {
            case 1:
            case 2:
            case 3:
            case 4:
                return String.valueOf(value);
            case 5:
                return DatabaseUtils.sqlEscapeString(value instanceof URL ? ((URL) value).getSpec() : value.toString());
            case 6:
                return String.valueOf(value instanceof Date ? ((Date) value).getTime() : ((Number) value).longValue());
            case 7: {
                byte[] bytes = (byte[]) value;
                StringBuilder hex = new StringBuilder("X'");
                for (byte b : bytes) {
                    hex.append(String.format("%02X", b));
                }
                return hex.append('\'').toString();
            }
            default:
                return DatabaseUtils.sqlEscapeString(value.toString());
        }
    }
}

/*
 * Holds one table row as an Object array sized from the schema, with column names resolved to
 * indexes by the schema. The getters and setters are aliases over the same array: setters store
 * values as given with no type check, and the long getters convert on read, so a column written as
 * a string of digits still reads back as a Long. The key is the value at the schema's key index.
 * toString prints the row for logs.
 */
package com.gallavio.client.storage;

/**
 * One row of a Table: a value per column of the table's schema, read and written by column
 * index. Text columns hold Strings and integer columns Longs; a column never set holds null and
 * reads as null (0 for the primitive long getters, as an Android Cursor does).
 */
public class Record {

    private final TableSchema schema;
    /**
     * Sized once at construction; getSize and getColumnCount report this length, not whatever the
     * schema reports later.
     */
    private final Object[] values;

    public Record(TableSchema schema) {
        this.schema = schema;
        this.values = new Object[schema.getColumnCount()];
    }

    public TableSchema getSchema() {
        return schema;
    }

    public TableSchema getDescriptor() {
        return schema;
    }

    public int getSize() {
        return values.length;
    }

    public int getColumnCount() {
        return values.length;
    }

    // column lookup

    public int getColumnIndex(String columnName) {
        // Each name-based alias below resolves through this call, so the schema alone decides the
        // index.
        return schema.getColumnIndex(columnName);
    }

    public int getFieldIndex(String columnName) {
        return getColumnIndex(columnName);
    }

    public int getField(String columnName) {
        return getColumnIndex(columnName);
    }

    public int getIndex(String columnName) {
        return getColumnIndex(columnName);
    }

    public int indexOf(String columnName) {
        return getColumnIndex(columnName);
    }

    public int columnIndex(String columnName) {
        return getColumnIndex(columnName);
    }

    public int columnIndexOf(String columnName) {
        return getColumnIndex(columnName);
    }

    public int findColumn(String columnName) {
        return getColumnIndex(columnName);
    }

    public boolean hasColumn(String columnName) {
        return schema.hasColumn(columnName);
    }

    public boolean hasField(String columnName) {
        return hasColumn(columnName);
    }

    // key

    public Object getKey() {
        // The key is simply the value in the key column, null until that column is set.
        return values[schema.getKeyIndex()];
    }

    public Object itemId() {
        return getKey();
    }

    public Object getId() {
        return getKey();
    }

    /**
     * Unlike getValue(int), this form without an argument returns the key, not a column value.
     */
    public Object getValue() {
        return getKey();
    }

    // any value

    public Object getValue(int index) {
        return values[index];
    }

    /**
     * Like every setter below, stores the object as given, with no check against the column's
     * type.
     */
    public void setValue(int index, Object value) {
        values[index] = value;
    }

    public void setField(int index, Object value) {
        values[index] = value;
    }

    public void put(int index, Object value) {
        values[index] = value;
    }

    public void setNumber(int index, Number value) {
        values[index] = value;
    }

    public void setFloatValue(int index, float value) {
        // The float is stored boxed, so the long getters read it through Number.longValue,
        // truncated: 2.9f reads as 2.
        values[index] = value;
    }

    public boolean isNull(int index) {
        return values[index] == null;
    }

    public boolean isFieldNull(int index) {
        return isNull(index);
    }

    public boolean hasValue(int index) {
        return !isNull(index);
    }

    // strings

    public String getString(int index) {
        // Any non-null value becomes text through toString, so a stored Long 42 reads as "42".
        Object value = values[index];
        return value == null ? null : value.toString();
    }

    public String getStringField(int index) {
        return getString(index);
    }

    public String getStringValue(int index) {
        return getString(index);
    }

    public String getNullableString(int index) {
        return getString(index);
    }

    public void setString(int index, String value) {
        values[index] = value;
    }

    public void setStringField(int index, String value) {
        values[index] = value;
    }

    public void putString(int index, String value) {
        values[index] = value;
    }

    // longs

    public Long getLongOrNull(int index) {
        Object value = values[index];
        if (value == null) {
            return null;
        }
        // Any Number converts with longValue; other values are parsed as trimmed text, so " 42 "
        // reads as 42 while "abc" throws NumberFormatException.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.parseLong(value.toString().trim());
    }

    public Long getLongField(int index) {
        return getLongOrNull(index);
    }

    public Long getLongValue(int index) {
        return getLongOrNull(index);
    }

    /**
     * Unlike getLongValue(index), which returns null for an unset column, this overload returns
     * the default.
     */
    public long getLongValue(int index, long defaultValue) {
        return getLong(index, defaultValue);
    }

    public long getLongField(int index, long defaultValue) {
        return getLong(index, defaultValue);
    }

    public Long getLongObject(int index) {
        return getLongOrNull(index);
    }

    public Long getNumberField(int index) {
        return getLongOrNull(index);
    }

    public Long getLongOrDefault(int index, Long defaultValue) {
        // Only an unset column gives the default; a stored 0 comes back as 0.
        Long value = getLongOrNull(index);
        return value == null ? defaultValue : value;
    }

    public long getLong(int index) {
        return getLong(index, 0L);
    }

    public long getLong(int index, long defaultValue) {
        Long value = getLongOrNull(index);
        return value == null ? defaultValue : value;
    }

    public void setLong(int index, long value) {
        values[index] = value;
    }

    public void setLongField(int index, Long value) {
        values[index] = value;
    }

    public void putLong(int index, long value) {
        values[index] = value;
    }

    @Override
    public String toString() {
        // Lists each column as name=value in index order, e.g. items{id=5, name=null} for a
        // two-column schema named items.
        StringBuilder sb = new StringBuilder(schema.getName()).append('{');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(schema.getColumnName(i)).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}

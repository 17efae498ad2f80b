package com.gallavio.client.storage;

/**
 * Represents the schema of a Table - not more, not less.
 *
 */
public class TableSchema {

    /**
     * The name of the table this schema references
     */
    private final String name;
    private final String[] columnNames;
    private final int[] columnTypes;
    private final int[] columnSizes;
    private final int columnCount;
    private final int keyIndex;
    private final boolean autoKey;

    public TableSchema(String name, String[] columnNames, int[] columnTypes,
            int[] columnSizes, int keyIndex, boolean autoKey) {
        
        this.name = name;

        // The arrays are stored by reference, so later changes by the caller show through in this
        // schema.
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        this.columnSizes = columnSizes;
        // The column count comes from columnTypes, so it must not be null. columnNames and
        // columnSizes, when present, need at least that many entries.
        this.columnCount = columnTypes.length;
        this.keyIndex = keyIndex;
        this.autoKey = autoKey;
        
    }

    /**
     * This is an exact, case-sensitive match. getColumnIndex ignores case and any table prefix.
     */
    public boolean hasColumn(String columnName) {
        for (int i = 0; i < columnCount; ++i) {
            if (columnName.equals(getColumnName(i))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Create a new TableSchema based on this one but only made up of the wanted columns
     * @param selectedColumns the selected columns, can be null in which case return this
     * @return A new TableSchema only made up of the wanted columns
     */
    public TableSchema projectColumns(String[] selectedColumns) {
        return projectColumnsNamed(selectedColumns, selectedColumns);
    }
    
    /**
     * Create a new TableSchema based on this one but only made up of the wanted columns
     * @param selectedColumns the selected columns, can be null in which case return this
     * @param outColumns schema column names without table prefix, if not null the result may be different if an alias was used in columns
     * @return A new TableSchema only made up of the wanted columns
     */
    public TableSchema projectColumnsNamed(String[] selectedColumns, String[] outColumns) {
        // Returns this same instance, not a copy.
        if (selectedColumns == null) {
            return this;
        }
        
        int[] columnTypes = new int[selectedColumns.length];
        int[] columnSizes = new int[selectedColumns.length];
        // Stays -1 when the key column is not among the selected columns.
        int keyIndex = -1;
        int columnIndex;
        for (int i = 0; i < selectedColumns.length; ++i) {
            // An unknown name throws IllegalArgumentException from getColumnIndex.
            columnIndex = getColumnIndex(selectedColumns[i]);
            columnTypes[i] = getColumnType(columnIndex);
            columnSizes[i] = getColumnSize(columnIndex);
            if (columnIndex == getKeyIndex()) {
                keyIndex = i;
            }
        }
        
        // Types and sizes are looked up by selectedColumns, but names come from outColumns. Both
        // arrays must line up by position.
        return new TableSchema(getName(), outColumns, columnTypes, columnSizes, keyIndex, isAutoKey());
    }

    /**
     * Get a column count.
     *
     * @return the number of columns
     */
    public int getColumnCount() {
        return columnCount;
    }

    public boolean isAutoKey() {
        return autoKey;
    }

    public int getColumnSize(int col) {
        // Only the upper bound is checked. A negative index fails on the array access.
        if (col >= columnCount) {
            throw new IllegalArgumentException("Invalid index");
        }
        if (columnSizes != null) {
            return columnSizes[col];
        }
        // A schema built without sizes reports 0 for every column.
        return 0;
    }

    public int getColumnIndex(final String cname) {
        
        String lowerName;
        String name = cname;
        // In case name contains <TABLE>.<COLUMN> only the part after the dot is used
        lowerName = (name.contains(".")) ? name.substring(name.indexOf(".") + 1) : name;
        lowerName = lowerName.toLowerCase();
        if(lowerName.contains("count(")) {
            lowerName = lowerName.substring(lowerName.indexOf("count(") + 6, lowerName.lastIndexOf(")"));
        }
        // Case is ignored, and the first matching column wins.
        for (int i = 0; i < columnCount; ++i) {
            if (lowerName.equals(getColumnName(i).toLowerCase())) {
                return i;
            }
        }
        throw new IllegalArgumentException("Cannot find column named " + lowerName );
    }

    public String getColumnName(int col) {
        
        if (columnNames == null) {
            // Without names, the key column is called "key" and the others value_<index>. Example:
            // keyIndex 0 and three columns gives key, value_1, value_2. This branch returns before
            // the range check, so any index gets a name.
            if (col == keyIndex) { // The primary key is manage automatically
                return "key";
            } else {
                return "value_" + col;
            }
        }
        if (col >= columnCount) {
            throw new IllegalArgumentException("Invalid index");
        }
        return columnNames[col];
    }

    public int getColumnType(int col) {
        
        if (col >= columnCount) {
            throw new IllegalArgumentException("Invalid index: " + col + " of " + columnCount + " on " + getName());
        }
        return columnTypes[col];
    }
    
    public int[] getColumnSizes(){
        return columnSizes;
    }
    
    public int[] getColumnTypes(){
        return columnTypes;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    /**
     * Get the name of the table this schema references.
     * @return the name.
     */
    public String getName() {
        return name;
    }

}

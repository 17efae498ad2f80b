/*
 * Describes a link table joining two tables. It has one INTEGER column per side, an optional
 * ZINDEX column, then any extra columns, with a uniqueness rule over the two link columns.
 * getColumnFor tells which link column refers to a given table.
 */
package app.media4;

public final class TableDefinition extends NamedTable {

    private String leftColumn;
    private NamedTable leftTable;
    private String rightColumn;

    public String getColumnFor(NamedTable table)
    {
        // Tables match by reference; when both sides are the same table the left column wins, and
        // an unrelated table gives null.
        if (table == leftTable) {
            return leftColumn;
        }
        else if (table == rightTable) {
            return rightColumn;
        }
        else {
            return null;
        }
    }

    private NamedTable rightTable;

    public TableDefinition(String name, String leftColumnName, NamedTable leftTable, String rightColumnName, NamedTable rightTable, boolean shouldcreatezindex)
    {
        this(name, leftColumnName, leftTable, rightColumnName, rightTable, null, shouldcreatezindex);
    }

    public String getLeftColumn() {
        return leftColumn;
    }

    public String getRightColumn() {
        return rightColumn;
    }

    public TableDefinition(String name, String leftColumnName, NamedTable leftTable, String rightColumnName, NamedTable rightTable, MediaPropertyKey[] extraColumns, boolean shouldcreatezindex) {
        super(name);

        this.leftColumn = leftColumnName;
        this.leftTable = leftTable;
        this.rightColumn = rightColumnName;
        this.rightTable = rightTable;

        int numberOfExtraColumns = extraColumns != null ? extraColumns.length : 0;

        int inseredIndex = 0;

        int toBeInsertedIndex = 2;

        if ( shouldcreatezindex )
        {
            toBeInsertedIndex ++;
        }

        // Example: with a ZINDEX and two extra columns the array has 5 slots: left, right, ZINDEX,
        // then the extras at 3 and 4.
        int numberOfColumns = toBeInsertedIndex + numberOfExtraColumns;
        columns = new MediaPropertyKey[numberOfColumns];
        columns[0] = new MediaPropertyKey( leftColumnName, "INTEGER");
        columns[1] = new MediaPropertyKey( rightColumnName, "INTEGER");

        if ( shouldcreatezindex )
        {
            columns[2] = new MediaPropertyKey( "ZINDEX", "integer");
        }

        if (numberOfExtraColumns > 0)
        {
            for (int i = toBeInsertedIndex; i <numberOfColumns; i++)
            {
                columns[i] = extraColumns[inseredIndex];
                inseredIndex++;
            }

        }

        // A second row with the same left and right values replaces the existing row instead of
        // failing.
        caption = "UNIQUE (" + leftColumnName + "," + rightColumnName+") ON CONFLICT REPLACE";
    }
}

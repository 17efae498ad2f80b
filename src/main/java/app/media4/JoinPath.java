package app.media4;

/**
 * A derived property of an entity table that is read through a link table: the key is the
 * property's name, the column the one read in the target table, and the join table links the
 * source table's rows to the target's.
 */
public final class JoinPath {
    public final String key;
    public final String column;
    public final NamedTable sourceTable;
    public final NamedTable targetTable;
    public final TableDefinition joinTable;

    public JoinPath(String key, String column, NamedTable sourceTable, NamedTable targetTable, TableDefinition joinTable) {
        this.key = key;
        this.column = column;
        this.sourceTable = sourceTable;
        this.targetTable = targetTable;
        this.joinTable = joinTable;
    }
}

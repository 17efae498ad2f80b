/*
 * Holds a table name, a caption and column keys. toString prints the name in parentheses and the
 * columns comma-separated inside braces, e.g. "TABLE (t) {\n   a, b\n};".
 */
package app.media4;

public abstract class NamedTable {

    public MediaPropertyKey[] columns;
    public String name;
    public String caption;

    protected NamedTable(String name, MediaPropertyKey[] table, String caption) {
        this(name);
        columns = table;
        this.caption = caption;
    }

    protected NamedTable(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        StringBuilder formatted = new StringBuilder();
        formatted.append("TABLE (");
        formatted.append(name);
        formatted.append(") ");
        formatted.append("{\n   ");
        // Needs columns to be set, and only the three-argument constructor sets it.
        for (int i = 0; i < columns.length; i++) {
            formatted.append(columns[i].toString());
            if (i < columns.length - 1) {
                formatted.append(", ");
            }
        }
        formatted.append("\n};");
        return formatted.toString();
    }

}

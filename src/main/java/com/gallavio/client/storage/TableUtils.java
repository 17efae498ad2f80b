package com.gallavio.client.storage;

import com.gallavio.util.AppLogger;

import java.io.IOException;

/**
 *  Dumps the Table sturct to a String. This will handle the objects
 * to a reasonable degree.
 *
 */
public class TableUtils {

    /**
     * Dumps the column names and the records of the table.
     */
    public static String dump(Table table) {

        // A null table gives an empty string instead of an exception.
        if (table == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        try {
            // The table is opened but never closed here. Any failure is logged at info level, and
            // whatever text was built so far is returned, possibly only the header.
            table.open();

            for (int i = 0; i < table.getColumnCount(); i++) {
                sb.append(table.getColumnName(i));
                if (i < table.getColumnCount() - 1) {
                    sb.append(", ");
                }
            }
            Cursor2 cursor = table.queryAll();
            try {
    		    while(cursor.hasMoreElements()) {
    			    Record record = cursor.nextElement();
                    sb.append("\n");
                    sb.append(record.toString());
                }
            } finally {
                // The cursor is closed even when reading a record throws.
                cursor.close();
            }

        } catch (Throwable ioe) {
            AppLogger.info("TableUtils", () -> errorMessage(ioe));
        }
        return sb.toString();
    }
    
    /**
     * Checks if a target table is emtpy.
     * @param table the table to open and query.
     * @throws IOException on a failure.
     * @return true or false.
     */
    public static boolean isEmpty(Table table) throws IOException {
        // The table is opened before the query, and an open failure reaches the caller.
        table.open();
        Cursor2 cursor = null;
        boolean isEmpty = false;
        try {
            TableFilter queryFilter = table.newChange();
            cursor = table.queryRecords(queryFilter, -1, true, 1, false);
            isEmpty = !cursor.hasMoreElements();
        } finally {
            // cursor stays null if queryRecords throws, so it is closed only when it was created.
            if(cursor != null) {
                cursor.close();
            }
        }
        return isEmpty;
    }

    private static String errorMessage(Throwable ioe) {
        String message = "Cannot open and query metadata";
        message += ioe.getMessage();
        return message;
    }
}

package com.gallavio.contacts.storage;

import com.gallavio.util.Logger;

import java.io.IOException;
import java.util.Vector;

/**
 * Represent a generic table stored locally.
 */
public abstract class ContactsTable {

    protected TableSchema schema;

    private final Vector<TableObserver> observers =
        new Vector<TableObserver>();

    /**
     * A wrapper for a table operation used for bulk writes to the table
     */
    public class BulkItem {
        private final int operation;
        private TableRow row;
        private Object value;

        public BulkItem(int operation, TableRow row) {
            this.operation = operation;
            this.row = row;
        }

        public BulkItem(int operation, Object value) {
            this.operation = operation;
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        public TableRow getRow() {
            return row;
        }

        public int getOperation() {
            return operation;
        }
    }

    /**
     * Exception to be thrown by executeBulk
     */
    public class BulkOperationException extends Exception {

        /**
         * Number of bulk items that completed before the failure, counted from index 0.
         */
        private int numSuccess;
        private final Exception rootException;

        public BulkOperationException(String message, int numSuccess, Exception exc) {
            super(message);
            this.numSuccess = numSuccess;
            this.rootException = exc;
        }

        public int getNumSuccess() {
            return numSuccess;
        }

        public Exception getRootException() {
            return rootException;
        }
    }

    public static class ConstraintViolationException extends Exception {

        /**
         * Schema index of the field whose constraint was violated.
         */
        private final int fieldIdx;

        public ConstraintViolationException(String message, int fieldIdx) {
            super(message);
            this.fieldIdx = fieldIdx;
        }

        public int getFieldIdx() {
            return fieldIdx;
        }
    }

    public ContactsTable(String tableName, String[] fields, int[] types, int primaryKeyIndex, boolean autoincrement) {
        this(tableName, fields, types, null, primaryKeyIndex, autoincrement);
    }

    /**
     * fieldFlags may be null, which means no field has flags, for example no unique fields.
     */
    public ContactsTable(String tableName, String[] fields, int[] types, int[] fieldFlags, int primaryKeyIndex, boolean autoincrement) {
        schema = new TableSchema(tableName, fields, types, fieldFlags, primaryKeyIndex, autoincrement);
    }

    /**
     * Open the table if necessary
     * @throws IOException
     */
    public abstract void open() throws IOException;

    /**
     * Query a contiguous range of elements (virtual paging)
     * @param filter
     * @param limit the max size of the result window
     * @param sorted if true the result will be sorted
     * @param offset result window offset
     * @return an iterator of TableRow objects.
     * @throws IOException
     */
    public abstract RowEnumerator queryPage(RowFilter filter, int limit, boolean sorted, int offset, boolean ascending) throws IOException;

    /**
     * Perform any cleanup required
     * @throws IOException
     */
    protected abstract void doFlush() throws IOException;

    /**
     * Mark the beginning of a transaction (buffered operations)
     * @throws IOException
     */
    public abstract void beginTransaction() throws IOException;

    /**
     * Mark the end of a transaction (buffered operations)
     * @throws IOException
     */
    public abstract void endTransaction() throws IOException;

    /**
     * This marks a transaction as successful so the results get committed
     * when endTransaction is reached.
     * @throws IOException
     */
    public abstract void markTransactionSuccessful() throws IOException;

    /**
     * Insert a new row into the database.
     *
     * @param row
     * @throws IOException
     * @throws ConstraintViolationException
     */
    protected abstract void insertRow(TableRow row) throws IOException, ConstraintViolationException;

    /**
     * Update a row in the database, depending on the implementation it may
     * or may not be an atomic operation.
     * @param row
     * @throws IOException
     * @throws ConstraintViolationException
     */
    protected abstract void updateRow(TableRow row) throws IOException, ConstraintViolationException;

    /**
     * Delete a row from the database, depending on the implementation it may
     * or may not be an atomic operation.
     * @param primaryKey
     */
    protected abstract void deleteRow(Object primaryKey) throws IOException;

    public RowEnumerator query() throws IOException {
        // Unfiltered and unsorted, with -1 as both limit and offset.
        return queryFiltered(null, -1, false);
    }

    public RowEnumerator queryFiltered(RowFilter filter, int limit, boolean sorted) throws IOException {
        return queryPage(filter, limit, sorted, -1, false);
    }

    public void flush() throws IOException {
        doFlush();
        //dispatch the flush event
        try {
            for (TableObserver x : observers) {
                x.onFlush();
            }
        } catch (Throwable t) {
            // Observer errors are logged and swallowed, so a failing observer cannot turn a
            // completed flush into a failure.
            Logger.errorLazy("ContactsTable", () -> "Failed to notify observers", t);
        }
    }

    /**
     * Perform an insert; a ConstraintViolationException from the insert
     * call is passed on to the caller
     * @param row
     * @param notifyObservers if true the observers are notified
     * @throws IOException
     */
    public void insert(TableRow row, boolean notifyObservers) throws IOException, ConstraintViolationException {
        // The row is written before any observer is told. A ConstraintViolationException or
        // IOException therefore skips notification entirely.
        insertRow(row);
        if (notifyObservers) {
            //dispatch the event to the observers
            try {
                // Observer errors are logged and never reach the caller, because the write has
                // already happened.
                for (TableObserver x : observers) {
                    x.onInsert(row);
                }
            } catch (Throwable t) {
                Logger.errorLazy("ContactsTable", () -> "Failed to notify observers", t);
            }
        }
    }

    /**
     * Perform buffered writes to the table
     * @param items
     * @throws BulkOperationException
     */
    public void executeBulk(Vector<BulkItem> items) throws BulkOperationException {
        // Counts the items processed so far. After a failure it equals the number of items that
        // finished before the failing one, and that becomes numSuccess.
        int k = 0;
        boolean completed = false;
        try {
            beginTransaction();
            for (k = 0; k < items.size(); k++) {
               BulkItem x = items.elementAt(k);
               // operation codes: 0 insert, 1 update, 2 delete
               if (x.getOperation() == 1)
                   update(x.getRow(), false);
               else if (x.getOperation() == 0)
                  insert(x.getRow(), false);
               else if (x.getOperation() == 2)
                  delete(x.getValue(), false);
            }
            completed = true;
        } catch (Exception e) {
            throw new BulkOperationException(e.toString(), k, e);
        } finally {
            try {
                // This runs on both success and failure, so by the transaction contract above, the
                // items before a failure are committed, not rolled back.
                markTransactionSuccessful();
                endTransaction();
            } catch (Throwable t) {
                // errors while closing a failed transaction are ignored, the original error is reported
                if (completed) {
                    throw new BulkOperationException(t.toString(), 0,
                        t instanceof Exception ? (Exception) t : new Exception(t));
                }
            }
            //dispatch the event
            try {
                for (TableObserver x : observers) {
                    // The list holds only the items that were processed: all of them on success,
                    // or the first k when an item throws.
                    x.onBulk(items.subList(0, k));
                }
            } catch (Throwable t) {
                Logger.errorLazy("ContactsTable", () -> "Failed to notify observers", t);
            }
        }
    }

    public TableRow createRow(Object primaryKey) {
        TableRow row = new TableRow(getSchema());
        // A null key leaves the primary key field unset, so the store can assign it.
        if (primaryKey != null) {
            row.putString(getPrimaryKeyIndex(), primaryKey);
        }
        return row;
    }

    public void delete(Object primaryKey, boolean notifyObservers) throws IOException {
        // Observers are notified only after deleteRow returns without throwing.
        deleteRow(primaryKey);
        if (notifyObservers) {
            //dispatch the event to the observers
            try {
                for (TableObserver x : observers) {
                    x.onDelete(primaryKey);
                }
            } catch (Throwable t) {
                Logger.errorLazy("ContactsTable", () -> "Failed to notify observers", t);
            }
        }
    }

    public int getFieldCount() {
        return schema.getFieldCount();
    }

    public int getFieldIndex(String name) {
        return schema.getFieldIndex(name);
    }

    public String getFieldName(int index) {
        return schema.getFieldName(index);
    }

    public int getFieldType(int index) {
        return schema.getFieldType(index);
    }

    public int[] getFieldFlags() {
        return schema.getFieldFlags();
    }

    public int getPrimaryKeyIndex() {
        return schema.getPrimaryKeyIndex();
    }

    public String getTableName() {
        return schema.getTableName();
    }

    public TableSchema getSchema() {
        return schema;
    }

    public void update(TableRow row, boolean notifyObservers) throws IOException, ConstraintViolationException {
        // Same ordering as insert: notification only follows a successful updateRow.
        updateRow(row);
        if (notifyObservers) {
            try {
                for (TableObserver x : observers) {
                    x.onUpdate(row);
                }
            } catch (Throwable t) {
                Logger.errorLazy("ContactsTable", () -> "Failed to notify observers", t);
            }
        }
    }

    /**
     * Uses the same operation codes as executeBulk: 1 is update.
     */
    public static boolean isUpdateOperation(int opCode) {
        return opCode == 1;
    }

    /**
     * Uses the same operation codes as executeBulk: 0 is insert and 2 is delete.
     */
    public static boolean isInsertOrDeleteOperation(int opCode) {
        return opCode == 0 || opCode == 2;
    }
}

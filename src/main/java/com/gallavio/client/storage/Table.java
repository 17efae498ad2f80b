package com.gallavio.client.storage;

import com.gallavio.util.AppLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This is the abstract base class that defines a table.
 *
 */
abstract public class Table {

    /**
     * Checks whether the given column type equals 1.
     */
    public static boolean isTypeOne(int type) {
        return type == 1;
    }

    /**
     * Checks whether the given column type is 0 or 2.
     */
    public static boolean isTypeZeroOrTwo(final int type) {
        return type == 0 || type == 2;
    }

    /**
     * Exception types thrown by the bulkApply method
     */
    public class BulkOperationException extends Exception {

        /**
         * Holds the index of the entry that failed, which equals the number of entries applied
         * before it.
         */
        private int numSuccess;
        private Exception rootException;

        public BulkOperationException(String msg, int numSuccess, Exception rootException) {
            super(msg);
            this.numSuccess = numSuccess;
            this.rootException = rootException;
        }

        public int getNumSuccess() {
            return numSuccess;
        }

        public Exception getRootException() {
            return rootException;
        }
    }

    /**
     * Exception types thrown by insertRecord, updateRecrod
     */
    public class ConstraintViolationException extends Exception {

        private int fieldIdx;

        public ConstraintViolationException(String msg, int fieldIdx) {
            super(msg);
            this.fieldIdx = fieldIdx;
        }

        public int getFieldIdx() {
            return fieldIdx;
        }
    }

    /**
     * A single change applied in bulk: type 0 is an insert, 1 an update
     * and 2 a delete.
     */
    public class TableChange {

        private int type;
        private Record record;
        private Object key;

        /**
         * TableChange is an inner class, so code outside Table creates it as table.new
         * TableChange(...). This constructor is for inserts (0) and updates (1), and the key stays
         * null.
         */
        public TableChange(int type, Record record) {
            this.type = type;
            this.record = record;
        }

        /**
         * Used for deletes (2). The record stays null, and applyBatch reads only the key for this
         * type.
         */
        public TableChange(int type, Object key) {
            this.type = type;
            this.key = key;
        }

        public Object getKey() {
            return key;
        }

        public Record getRecord() {
            return record;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * The table listeners
     */
    private Vector<TableListener> listeners = new Vector<TableListener>();
    /**
     * The table schema
     */
    protected TableSchema schema;
    /**
     * Constructor. The underlying datastore must be accessed by a call to the
     * <code>open</code> method, that all the subclasses must support.
     * @param name the datastore name
     * @param columnNames array with the names of the different colmns
     * @param columnTypes array with the data types for each column
     * @param indexed the column sizes, may be null
     **/
    public Table(String name, String[] columnNames, int[] columnTypes,
    		int[] indexed, int keyIndex, boolean autoKey) {
        // indexed becomes the schema's column sizes. When it is null, TableSchema reports size 0
        // for every column.
        schema = new TableSchema(name, columnNames, columnTypes, indexed, keyIndex, autoKey);

    }
    
    public Table(String name, String[] columnNames, int[] columnTypes, int keyIndex, boolean autoKey) {
        this(name, columnNames, columnTypes, null, keyIndex, autoKey);
    }

    /**
     * Explicitly opens the table. Must be called before any operation.
     **/
    abstract public void open() throws IOException;
    /**
     * Returns the index of the key column.
     **/
    public int getKeyIndex() {
        return schema.getKeyIndex();
    }
    /**
     * Returns the table name passed to the constructor.
     */
    public String getName() {
        return schema.getName();
    }
    
    public TableSchema getSchema() {
        return schema;
    }

    /**
     * Insert a Record in the Table.
   	 * @param rec instance of record to insert
   	 * @throws ConstraintViolationException
   	 */
    public void insertRecord(Record rec) throws IOException,
    		ConstraintViolationException {
        insertRecordWithNotify(rec, true);
    }

    /**
     * Insert a Record in the Table.
   	 * @param rec instance of record to insert
   	 * @param notify if to notify the listeners of the insertion
   	 * @throws ConstraintViolationException
   	 */
    public void insertRecordWithNotify(Record rec, boolean notify) throws IOException,
    		ConstraintViolationException {
        // The listeners run only after doInsert returns. If it throws, nobody is notified. A
        // listener that throws is logged and not rethrown, but it stops the loop, so listeners
        // later in the list miss the event.
        doInsert(rec);
        if (notify) {
            try {
                for (TableListener tl : listeners) {
                    tl.onInserted(rec);
                }
            } catch (Throwable t) {
                AppLogger.errorWithCause("Table", () -> insertNotifyError(), t);
            }
        }
    }
    /**
    * inserts a record into the table.
    * @param rec a record to insert.
    * @throws IOException on a failure.
    * @throws ConstraintViolationException on a failure.
    */
    abstract protected void doInsert(Record rec) throws IOException, ConstraintViolationException;
    /**
     * Looks for all the records. This method behaves exactly as
     * <code>queryRecords</code> with
     * <code>filter</code> equal to <code>null</code>, 
     * <code>limit</code> equal to -1 (i.e. no limit), 
     * <code>readOnly</code> equal to false,
     * <code>offset</code> equal to -1 (i.e. no offset) and 
     * <code>delete</code> equal to false.
     * @return queryWithLimit(null, -1, false);
     * @throws IOException on a failure.
     */
    public Cursor2 queryAll() throws IOException {
        // No filter, no limit, not read-only, no offset and no delete.
        return queryWithLimit(null, -1, false);
    }
	/**
	 * The TableFilter instance must contain the set of conditions that must be
	 * matched.
	 * 
	 * @param filter
	 *            the filter
	 * @return queryWithLimit(filter, -1, false);
	 * @throws IOException
	 */
	public Cursor2 queryFiltered(TableFilter filter) throws IOException {
		return queryWithLimit(filter, -1, false);
	}
	 /**
     * The TableFilter instance must contain the set of conditions that must be
     * matched
     * 
     * @param filter the filter
     * @param limit if different from -1, the maximum number of results that
     * should be returned
     * @param readOnly passed as the readOnly flag of queryRecords
     **/
	public Cursor2 queryWithLimit(TableFilter filter, int limit, boolean readOnly) throws IOException {
		// Offset -1 means no offset, and delete is false.
		return queryRecords(filter, limit, readOnly, -1, false);
	}
	/**
	 * Looks for all the records matched by the filter. This method behaves
	 * exactly as <code>queryRecords</code> with
	 * <code>limit</code> equal to -1 (i.e. no limit), 
	 * <code>readOnly</code> equal to false and
	 * <code>offset</code> equal to -1 (i.e. no offset).
	 * @param recordsOnly passed as the delete flag of queryRecords.
	 * @param filter custom filter.
	 * @throws IOException on a failure.
	 * @return a Cursor instance for the table matching the filter.
	 */
	public Cursor2 queryWithFlag(TableFilter filter, boolean recordsOnly) throws IOException {
	    return queryRecords(filter, -1, false, -1, recordsOnly);
	}
	 /**
     * The TableFilter instance must contain the set of conditions that must be
     * matched. The record can be used as a cursor to access to the data.
     * 
     * @param filter the filter
     * @param limit if different from -1, the maximum number of results that
     * should be returned
     * @param readOnly if the query is read only
     * @param offset if different from -1, the offset of the results
     * @param delete if true delete the selected records
     * @return a Cursor instance for 
     * the table matching the filter. The corresponding records can be
     * accessed using the <code>Record</code>'s instance obtained using the getRecord
     * method.
     **/
    public abstract Cursor2 queryRecords(TableFilter filter, int limit, boolean readOnly, int offset, boolean delete) throws IOException;
    /**
	 * Add a TableListener in order to receive notifications of changes in the 
	 * underlying table. 
	 * The listener can be removed using the removeListener method. 
     * 
     * @param tl the listener to be notified.
	 */
	public void addListener(TableListener tl) {
		// contains uses equals, so a listener equal to one already registered is never added
		// twice.
		if (!listeners.contains(tl)) {
			listeners.addElement(tl);
		}
	}
	  /**
     * Adds a TableListener in order to receive notifications of changes in the
     * underlying table, first receive.
     *
     * @param tl the listener to be notified.
     */
    public void addListenerFirst(TableListener tl) {
        if (!listeners.contains(tl)) {
            // Placing the listener at index 0 makes it the first notified of every later change.
            listeners.insertElementAt(tl, 0);
        }
    }
    
    /**
     * Clear the underlying datastore
     * 
     * @throws IOException
     */
    public void clear() throws IOException {
    	// removeAll already sends onRecordDeleted for every record, so listeners get one call per
    	// record and then onCleared. If removeAll throws, onCleared is not sent.
    	removeAll();
    	try {
	        for (TableListener tl : listeners) {
	            tl.onCleared();
	        }
        } catch (Throwable t) {
            // Listener failures here are logged and not rethrown, as on the other notify paths.
            AppLogger.errorWithCause("Table", () -> commitNotifyError(), t);
        }
    }
    /** 
     * Removes all the records of the table one by one. During the removal the
     * listeners are notified (onRecordDeleted()).
     */
    protected void removeAll() throws IOException {
        // Records are deleted while this cursor is still open. The finally block closes it even
        // when a delete throws part way.
        Cursor2 cursor = queryAll();
    	try {
    	    
            while (cursor.hasMoreElements()) {
                Record record = cursor.nextElement();
                // Goes through delete, so each removal notifies the listeners separately.
                delete(record.getKey());
            }
    	} finally {
    	    cursor.close();
    	}
    }
	/**
	 * The opposite of addListener. Removes a listener to receive notifications
	 * of changes in the underlying table. 
     * 
     * @param tl the listener to remove.
	 */
	public void removeListener(TableListener tl) {
		listeners.removeElement(tl);
	}
    /** Updates a Record in the Table and notifies the listeners.
     * @param rec the record to update.
     * @throws ConstraintViolationException if such violation is detected.
     * @throws IOException on a failure.
     */
    public void updateRecord(Record rec) throws IOException,
            ConstraintViolationException {
        updateRecordWithNotify(rec, true);
    }
	/**
    * Updates a Record in the Table.
    * @param rec the record to update.
    * @param notify flag indication whether a notification should be sent to listeners
    *               or not, the default should be true.
    * @throws ConstraintViolationException if such violation is detected.
    * @throws IOException on a failure.
    */
    public void updateRecordWithNotify(Record rec, boolean notify) throws IOException,
            ConstraintViolationException {
        // As with inserts, the listeners run only after doUpdate succeeds, and a throwing listener
        // ends the loop.
        doUpdate(rec);
        if (notify) {
            try {
                for (TableListener tl : listeners) {
                    tl.onUpdated(rec);
                }
            } catch (Throwable t) {
                AppLogger.errorWithCause("Table", () -> updateNotifyError(), t);
            }
        }
    }
    /**
    * Updates a Record in the Table.
    * 
    * @param rec the Record to update
    * @throws ConstraintViolationException
    */
    abstract protected void doUpdate(Record rec) throws IOException, ConstraintViolationException;
    /**
    * Applies a batch of operations (inserts or deletes or updates). 
    * No listeners will be noticed until all changes
    * have been made, then a special notification including all changes is 
    * made
    * @param entries a list of TableChange instance to apply.
    * @throws BulkOperationException
    **/
    public void applyBatch(List<TableChange> entries) throws BulkOperationException {
        // i is declared outside the loop so the catch and finally blocks know how far the batch
        // got. After a failure at entry k, i is k.
        int i = 0;
        boolean failed = false;
        try {
            // beginBatch is inside the try. If it throws, the exception is wrapped with 0
            // successes, and commitBatch and endBatch still run.
            beginBatch();
            for (i = 0; i < entries.size(); i++) {
                TableChange te = entries.get(i);
                // Types other than 0, 1 and 2 are skipped without error, but they still count in i
                // and appear in the list sent to listeners.
                if (te.getType() == 0) {
                    // Per-record notifications are suppressed here. Listeners get a single
                    // onBulkApplied at the end instead.
                    insertRecordWithNotify(te.getRecord(), false);
                } else if (te.getType() == 1) {
                    updateRecordWithNotify(te.getRecord(), false);
                } else if (te.getType() == 2) {
                    deleteRecord(te.getKey(), false);
                }
            }
        } catch (Exception e) {
            // Every exception type is wrapped, including runtime ones, so callers only see
            // BulkOperationException.
            failed = true;
            throw new BulkOperationException(e.toString(), i, e);
        } finally {
            // Commit runs even after a failure, so the entries applied before it are kept.
            // endBatch runs even if commitBatch throws.
            Exception closeError = null;
            try {
                commitBatch();
            } catch (Exception e) {
                closeError = e;
            }
            try {
                endBatch();
            } catch (Exception e) {
                if (closeError == null) {
                    closeError = e;
                }
            }
            if (closeError == null) {
                try {
                    for (TableListener tl : listeners) {
                        // subList(0, i) lists exactly the applied entries, and it is sent even when
                        // the batch failed. Example: 5 entries, failure at index 3: listeners get
                        // entries 0 to 2, and getNumSuccess returns 3. The sublist is a view backed by
                        // entries, not a copy.
                        tl.onBulkApplied(entries.subList(0, i));
                    }
                } catch (Throwable t) {
                    AppLogger.errorWithCause("Table", () -> bulkNotifyError(), t);
                }
            } else if (!failed) {
                throw new BulkOperationException(closeError.toString(), 0, closeError);
            }
        }
    }
    /**
    * Applies a batch of operations (inserts or deletes or updates). 
    * No listeners will be noticed until all changes
    * have been made, then a special notification including all changes is 
    * made
    * @param entries a vector instance to apply.
    * @throws BulkOperationException
    **/
    public void applyBatchVector(Vector<TableChange> entries) throws BulkOperationException {
        // The copy means the subList views passed to listeners are backed by this ArrayList, not
        // by the caller's Vector.
        List<TableChange> list = new ArrayList<TableChange>(entries);
        applyBatch(list);
    }
    /**
     * Notify the underlying datastore that we are starting a batch operations.
     * A call to <code>beginBatch</code> should always guarantee that a next
     * call to <code> commitBatch</code> will succeed.
     * @throws IOException on a failure.
     */
    abstract public void beginBatch() throws IOException;
    /**
     * Notify the underlying datastore that we are ending a batch operations.
     * @throws IOException on a failure.
     */
    abstract public void endBatch() throws IOException;
    /**
    * Makes all changes permanent on the underlying data
    * @throws IOException on a failure.
    */
    abstract public void commitBatch() throws IOException;
    /**
    * Create a new Record instance for this table.
    * 
    * @return a new Record instance
    */
    public Record newRecord() {
        // A null key leaves the key field unset on the new record.
        return newRecordForKey(null);
    }
    /**
    * Create a new Record instance for this table.
    * 
    * @param key the table key.
    * @return a new Record instance with this record number
    */
    public Record newRecordWithId(long key) {
        // The long is boxed to a Long before it is stored in the key field.
        return newRecordForKey(key);
    }
    /**
    * Create a new Record instance for this table. The key is specified to
    * allow auto-set it.
    * 
    * @param key value set in the key field
    * @return a new Record instance
    */
    public Record newRecordForKey(Object key) {
        Record rec = new Record(getSchema());
        if (key != null) {
            // The key goes into the schema's key column, whatever its index.
            rec.setField(getKeyIndex(), key);
        }
        return rec;
    }
    /**
    * Create a new, empty filter instance for this table.
    * 
    * @return a new filter instance
    */
    public TableFilter newChange() {
        // This filter has neither keys nor conditions, so its toSql returns null.
        return new TableFilter();
    }
    /**
     * Create a new filter instance for a specific key. This instance
     * can be used to apply some query based on key without the need of creating a new
     * record.
     * 
     * @param key the table key
     * @return a new filter instance for a specific key
     */
    public TableFilter newChangeFor(Object key) {
        // A filter built this way rejects any later addCondition call.
        return new TableFilter(key);
    }
    /**
    * Deletes the record with the given key. If a listener is registered its
    * onRecordDeleted() method is called.
    * 
    * @param key the table key
    * @throws IOException on a failure.
    */
    public void delete(Object key) throws IOException {
        deleteRecord(key, true);
    }
    /**
    * @param key the key of the record to delete.
     * @param notify if to notify the listeners of the removal.
     * @throws IOException on a failure.
     */
    public void deleteRecord(Object key, boolean notify) throws IOException {
        // Listeners run only after doDelete succeeds, with the same logging and loop-stopping
        // behaviour as the insert path.
        doDelete(key);
        if (notify) {
            try {
                for (TableListener tl : listeners) {
                    tl.onRecordDeleted(key);
                }
            } catch (Throwable t) {
                AppLogger.errorWithCause("Table", () -> deleteNotifyError(), t);
            }
        }
    }
    /**
     * To implement by the underlying data structure.
     * @param key the key of the record to delete.
     * @throws IOException on a failure.
     */
    abstract protected void doDelete(Object key) throws IOException;
    /**
    * Deletes all records matching the query and notifies the listeners
    * with a single onBulkApplied() call.
     * @param filter the query.
     * @throws IOException on a failure.
     * @return number of elements deleted.
     */
    public int deleteWhere(TableFilter filter) throws IOException {
        return deleteWhereWithFlag(filter, true);
    }
	/**
	 * Deletes all records matching the query.
	 * 
	 * @param filter the filter operations representing the query
	 * @param notify if true, send the onBulkApplied notification when delete is successful
	 * @throws IOException
	 */
    public int deleteWhereWithFlag(TableFilter filter, boolean notify) throws IOException {
        int count = -1;
    	Vector<TableChange> deleted = new Vector<TableChange>();
    	Vector<Object> keys = new Vector<Object>();
    	// The keys are collected before deleting because the rows cannot be queried afterwards.
    	// The cursor is closed before doDeleteWhere runs.
    	Cursor2 cursor = queryFiltered(filter);
    	try {
            while (cursor.hasMoreElements()) {
                Record adr = cursor.nextElement();
                Object key = adr.getKey();
                keys.addElement(key);
                TableChange te = new TableChange(2, key);
                deleted.addElement(te);
            }
    	} finally {
    	    cursor.close();
    	}
        count = doDeleteWhere(filter);
        // Listeners are notified only if the store deleted exactly as many rows as the query
        // found, and at least one. Example: 3 found but 2 deleted means no notification. Unlike
        // the other notify paths, a listener exception here reaches the caller.
        if (notify && (count == keys.size() && count > 0)) {
            for (TableListener tl : listeners) {
                tl.onBulkApplied(deleted);
            }
        }
        // The store's count is returned whether or not listeners were notified.
        return count;
    }
    /**
    * To implement by the underlying structure.
    * @param query the query.
    * @return the number of elements deleted.
    * @throws IOException on a failure.
    */
    abstract protected int doDeleteWhere(TableFilter query) throws IOException;
    /**
    * Counts the number of records in the table
    * 
    * @return the number of records
    */
    public abstract int count() throws IOException;
    /**
    * Get a column count.
    * 
    * @return the number of columns
    */
    public int getColumnCount() {
        return schema.getColumnCount();
    }
    /**
     * Get a column index.
     * @param columnName the name to look for.
     * @return the column index.
     */
    public int getColumnIndex(String columnName) {
        return schema.getColumnIndex(columnName);
    }
    /**
     * Get a column name.
     * @param col index.
     * @return the name.
     */
    public String getColumnName(int col) {
        return schema.getColumnName(col);
    }
    /**
     * Get a column type.
     * @param col index.
     * @return the type.
     */
    public int getColumnType(int col) {
        return schema.getColumnType(col);
    }
    /**
     * Get a column sizes.
     * @return the sizes.
     */
    public int[] getColumnSizes() {
        return schema.getColumnSizes();
    }

    /**
     * Collects the keys of the records matching the filter, closing the
     * cursor before returning.
     *
     * @param filter the filter describing the query that must be performed.
     * @return a Vector of delete TableChange instances, one per matching record
     */
	public Vector<TableChange> queryAsVector(TableFilter filter) throws IOException {
        // The name says query, but every returned entry is a delete (type 2) for a matching key.
        // The list can therefore be passed straight to applyBatch.
        Vector<TableChange> list = new Vector<TableChange>();
    	Vector<Object> keys = new Vector<Object>();
    	Cursor2 cursor = queryFiltered(filter);
    	try {
            while (cursor.hasMoreElements()) {
                Record adr = cursor.nextElement();
                Object key = adr.getKey();
                keys.addElement(key);
                TableChange te = new TableChange(2, key);
                list.addElement(te);
            }
    	} finally {
    	    // The cursor is closed even if reading a record throws.
    	    cursor.close();
    	}
    	return list;
    }
    
    /**
     * Implements a generic SQL query on a table.
	 * @return a cursor pointing to the resulting data.
	 * @throws IOException on a failure.
	 */
    public abstract Cursor2 searchRecords(
            String[] columns, Map<String, String> filters, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit, String distinct, boolean readOnly) throws IOException;
    /**
     * Implements a generic SQL query on a table.
     * @return the resulting data.
     * @throws IOException on a failure.
     */
    public abstract Object searchRecordsAsObject(
            String[] columns, Map<String, String> filters, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit, String distinct, boolean readOnly) throws IOException;
    /**
     * Get the maximum value of some columns.
     * @param columnName the column to interrogate.
     * @return the maximum value for the field.
     * @throws IOException on a failure.
     */
    public abstract int getMaxValue(String columnName) throws IOException;
    /**
     * Get an aggregate of values.
     * @param aggregate the name of the aggregate name "count".
     * @param what the column to sum on.
     * @return the aggregated value.
     * @throws IOException on a failure.
     */
    public abstract long getAggregate(String aggregate, String what) throws IOException;
    private static String bulkNotifyError() {
        return "Failed to notify observers";
    }
    private static String deleteNotifyError() {
        return "Failed to notify observers";
    }
    private static String insertNotifyError() {
        return "Failed to notify observers";
    }
    private static String commitNotifyError() {
        return "Failed to notify observers";
    }
    private static String updateNotifyError() {
        return "Failed to notify observers";
    }
}

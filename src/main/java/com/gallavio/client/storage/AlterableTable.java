package com.gallavio.client.storage;

import java.io.IOException;

/**
 * A Table that can be altered, i.e. a column can be added.
 *
 */
public abstract class AlterableTable extends Table {

    /**
     * Constructor. The underlying datastore must be accessed by a call to the
     * <code>open</code> method, that all the subclasses must support.
     * @param name the datastore name
     * @param columnNames array with the names of the different colmns
     * @param columnTypes array with the data types for each column
     * @param keyIndex the index of the key column
     * @param autoKey whether the key is set automatically
     **/
    public AlterableTable(final String name, final String[] columnNames,
    		final int[] columnTypes, final int keyIndex, final boolean autoKey) {
    	super(name, columnNames, columnTypes, keyIndex, autoKey);
    }

    public void addColumn(final String name, final String type, final String value)
		    throws IOException { 	
		// The statement is built by plain concatenation: ALTER TABLE <table> ADD <name> <type>
		// DEFAULT <value>;. value is inserted as given, so a text default must carry its own
		// quotes, e.g. 'none'.
		executeSql("ALTER TABLE " + 
						getName() + " " +
						"ADD " + name + " " + 
						type + " " + "DEFAULT " + value + ";");
    }
    /**
     * Utility method to execute SQL statements
     */
    public abstract void executeSql(final String sql) throws IOException;
}

package com.gallavio.contacts.storage;

/**
 * An entity providing enumeration of TableRows.
 */
public interface RowEnumerator {

    public void close();

    public boolean hasMoreElements();
 
    /**
     * CursorRowEnumerator returns null when no row is left.
     */
    public TableRow nextElement();
}

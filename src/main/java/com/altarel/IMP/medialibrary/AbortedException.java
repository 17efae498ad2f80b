package com.altarel.IMP.medialibrary;

/**
 * Thrown when a library operation (a scan, a reconcile) is cancelled before it ends.
 */
public class AbortedException extends Exception {
    public AbortedException() {
        super("aborted");
    }
}

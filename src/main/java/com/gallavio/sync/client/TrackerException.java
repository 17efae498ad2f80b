package com.gallavio.sync.client;

/**
 * A change tracker could not compute or reset the changes of its source. Unchecked: sources
 * call their tracker from methods that declare only SyncException.
 */
public class TrackerException extends RuntimeException {

    public TrackerException(String message) {
        super(message);
    }
}

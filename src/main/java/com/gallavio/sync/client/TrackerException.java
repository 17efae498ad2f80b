package com.gallavio.sync.client;

/**
 * A change tracker could not compute or reset the changes of its source.
 */
public class TrackerException extends Exception {

    public TrackerException(String message) {
        super(message);
    }
}

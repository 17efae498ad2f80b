package com.gallavio.sync;

/**
 * A sync failure that does not stop the rest of the run.
 */
public class NonBlockingSyncException extends SyncException {

    public NonBlockingSyncException(ErrorCode code, String message) {
        super(code, message);
    }
}

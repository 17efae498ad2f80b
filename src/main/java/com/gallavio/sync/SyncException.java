package com.gallavio.sync;

/**
 * A sync run failed; the code tells where (server, client, local storage, no connection) or that
 * it was cancelled.
 */
public class SyncException extends Exception {

    public enum ErrorCode {
        CANCELLED,
        CLIENT_ERROR,
        CONN_NOT_FOUND,
        LOCAL_STORAGE_ERROR,
        SERVER_ERROR
    }

    private final ErrorCode code;

    public SyncException(ErrorCode code, String message) {
        super(message);
        this.code = code;
    }

    public ErrorCode getCode() {
        return code;
    }
}

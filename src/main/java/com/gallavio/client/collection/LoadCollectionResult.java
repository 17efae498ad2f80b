package com.gallavio.client.collection;

/**
 * Outcome of loading a collection: a status and, on error, the string key of its message.
 */
public class LoadCollectionResult {

    public enum Status { Success, Error }

    private final Status status;
    private final String errorMessage;

    public LoadCollectionResult() {
        this(Status.Success, null);
    }

    public LoadCollectionResult(Status status, String errorMessage) {
        this.status = status;
        this.errorMessage = errorMessage;
    }

    public Status getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

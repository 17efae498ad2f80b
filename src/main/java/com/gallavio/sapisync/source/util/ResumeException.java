package com.gallavio.sapisync.source.util;

/** The server refused to go on from the given offset; httpError is its status (0 when it answered in full). */
public class ResumeException extends Exception {

    private final int httpError;

    public ResumeException(String message, int httpError) {
        super(message + " (http: " + httpError + ")");
        this.httpError = httpError;
    }

    public int getHttpError() {
        return httpError;
    }
}
